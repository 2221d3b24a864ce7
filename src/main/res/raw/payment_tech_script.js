// Tells the app how tall the payment page is, so that it can size its web view.
(function () {
    function report() {
        if (window.interop && window.interop.resizeToHeight) {
            window.interop.resizeToHeight(document.body.scrollHeight);
        }
    }
    report();
    window.addEventListener('resize', report);
})();
