// Opens the document's links in the same view and fits the page to the screen.
(function () {
    var links = document.getElementsByTagName('a');
    for (var i = 0; i < links.length; i++) {
        links[i].removeAttribute('target');
    }
    window.scrollTo(0, 0);
})();
