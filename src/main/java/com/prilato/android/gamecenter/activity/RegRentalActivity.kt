/*
 * Runs the rental-membership signup step of registration. The activity keeps one RenterData,
 * exposed to the shared registration code as regOptions, and saves and restores it through the
 * instance-state bundle. makeMember sends the card token, chosen plan code and stored value code
 * to the createRenter endpoint. On success it copies the billing date, card and plan into
 * RenterData, updates the session, then either advances or looks up the plan first. On failure it
 * shows an error and backtracks. selectedPlan must be set before makeMember runs.
 */
package com.prilato.android.gamecenter.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.Menu

import com.prilato.android.gamecenter.R
import com.prilato.android.gamecenter.SessionManager
import com.prilato.android.gamecenter.api.retail.`object`.Account
import com.prilato.android.gamecenter.api.retail.`object`.Address
import com.prilato.android.gamecenter.api.retail.`object`.CertificatePlanOption
import com.prilato.android.gamecenter.api.retail.`object`.MembershipOption
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccount
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec
import com.prilato.android.gamecenter.api.retail.`object`.PaymentAccountSpec.CreditCardToken
import com.prilato.android.gamecenter.api.retail.`object`.RentalPlanInfo
import com.prilato.android.gamecenter.io.RequestManager
import com.prilato.android.gamecenter.io.newRequest
import com.prilato.android.gamecenter.kext.readDateTime
import com.prilato.android.gamecenter.kext.writeDateTime
import com.prilato.android.gamecenter.utility.DateTime
import com.prilato.android.gamecenter.utility.TrackerUtil

abstract class RegRentalActivity : RegActivity() {

    /**
     * Returns the same RenterData instance, so registration code working through regOptions reads
     * and changes this object.
     */
    override val regOptions: RegOptions?
            get() = renterData

    /**
     * Assigned only in onCreate; the private setter stops other classes from replacing the object,
     * though they can still change its fields.
     */
    var renterData: RenterData? = null
        private set

    override fun makeMember() {
        // Null only if makeMember runs before onCreate has assigned the data.
        val renterData = renterData ?: throw RuntimeException("Missing renter data")

        toggleProgressIndicator(true)
        // The renter was made already (the request answers with its billing date), and only the
        // plan lookup after it failed: that lookup is what is tried again.
        if (renterData.nextBillingDate != null) return loadPurchasedPlan(renterData) { advance() }
        // selectedPlan must be non-null here, or the !! throws before any request is queued;
        // titleIdToAddToRentalQueue and membershipCampaignName are left at their null defaults.
        RequestManager.addRequest(
                newRequest<CreateRenterResponse>(session.token,
                        "api/accountRegistration/createRenter",
                        CreateRenterRequest(
                                creditCardToken = renterData.ccToken,
                                signupOptionId = renterData.selectedPlan!!.code,
                                storedValueCode = renterData.storedValueCode),
                        { response ->
                            renterData.nextBillingDate = response!!.nextBillingDate
                            // Storing the response fields on renterData first means a later
                            // makeMember call on the same data takes the early-return branch
                            // instead of creating the renter a second time.
                            renterData.paymentAccount = response.primaryBillingCard
                            renterData.purchasedPlan = response.rentalPlan
                            // The label is "DefaultReg" unless other code has changed it on the
                            // data.
                            TrackerUtil.sendEvent("Registration",
                                    "Reg Confirmation",
                                    this@RegRentalActivity.renterData?.abTestLabel)
                            // The session is merged with the account in the response rather than
                            // replaced.
                            SessionManager.partialUpdate(response.account)
                            // When the response already carries the plan, registration moves on at
                            // once; otherwise the plan is fetched and advance runs after that
                            // lookup.
                            if (renterData.purchasedPlan != null) {
                                toggleProgressIndicator(false)
                                advance()
                            } else {
                                loadPurchasedPlan(renterData) { advance() }
                            }
                        },
                        { e ->
                            toggleProgressIndicator(false)
                            // Uses the generic registration error text when the exception or its
                            // message is null.
                            showErrorMessage(e?.message ?: getString(R.string.registration_error_try_again))
                            backtrack()
                        }))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the same "renterData" key as onSaveInstanceState; on a first launch there is no
        // bundle, so a RenterData with default values is created.
        renterData = savedInstanceState?.getParcelable<RenterData>("renterData") ?: RenterData()

        // A missing countryCode counts as "USA"; any other value, such as "CAN", opens
        // RegionGateActivity and closes this activity.
        if (sharedPrefs.getString("countryCode", "USA") != "USA") {
            startActivity(Intent(this, RegionGateActivity::class.java))
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.activity_reg_rental, menu)
        // Returning true makes the inflated menu show.
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("renterData", renterData)
    }

    /**
     * Holds every choice the renter makes during registration and travels between activity
     * instances as a Parcelable.
     */
    class RenterData(
            override var selectedPlan: MembershipOption? = null,
            override var shippingAddress: Address? = null,
            override var billingAddress: Address? = null,
            var storedValueCode: String? = null,
            override var nextBillingDate: DateTime? = null,
            override var ccToken: PaymentAccountSpec.CreditCardToken? = null,
            override var ppToken: String? = null,
            override var paymentAccount: PaymentAccount? = null,
            var abTestLabel: String? = "DefaultReg",
            override var purchasedPlan: RentalPlanInfo? = null) : Parcelable, MemberOptions {

        // A new membership, paid by card: no certificate, no reactivation, no prepaid months.
        override val certPlanOption: CertificatePlanOption?
            get() = null
        override val isReactivation: Boolean
            get() = false
        /**
         * Not written to the parcel, so a restored instance starts at 0 again.
         */
        override var prepaidMonths: Int = 0

        // Renters always keep their card on file; the flag cannot be changed.
        override var saveCardForLater: Boolean
            get() = true
            set(value) {
                // Any assignment throws, even one that sets the value to true.
                throw NotImplementedError("Not valid")
            }

        /**
         * The parcel holds no file descriptors, so no content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Fields are written in a fixed order that the private parcel constructor reads back one
         * for one; a new field has to go in at the same position in both places.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(this.selectedPlan, 0)
            dest.writeParcelable(this.shippingAddress, 0)
            dest.writeParcelable(this.billingAddress, 0)
            dest.writeString(this.storedValueCode)
            // Written with the project's writeDateTime extension, which readDateTime undoes on
            // restore.
            dest.writeDateTime(this.nextBillingDate)
            dest.writeParcelable(this.ccToken, 0)
            dest.writeString(this.ppToken)
            dest.writeParcelable(this.paymentAccount, 0)
            dest.writeString(this.abTestLabel)
            dest.writeParcelable(this.purchasedPlan, 0)
        }

        /**
         * Named CREATOR so Android finds the static field it uses to rebuild RenterData from a
         * parcel.
         */
        companion object CREATOR : Parcelable.Creator<RenterData> {
            override fun createFromParcel(parcel: Parcel): RenterData {
                return RenterData(parcel)
            }

            override fun newArray(size: Int): Array<RenterData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads in the same order writeToParcel writes, using each type's class loader to rebuild
         * the nested Parcelables.
         */
        private constructor(parcel: Parcel) : this(
                parcel.readParcelable<MembershipOption>(MembershipOption::class.java.classLoader),
                parcel.readParcelable<Address>(Address::class.java.classLoader),
                parcel.readParcelable<Address>(Address::class.java.classLoader),
                parcel.readString(),
                parcel.readDateTime(),
                parcel.readParcelable<CreditCardToken>(CreditCardToken::class.java.classLoader),
                parcel.readString(),
                parcel.readParcelable<PaymentAccount>(PaymentAccount::class.java.classLoader),
                parcel.readString(),
                parcel.readParcelable<RentalPlanInfo>(RentalPlanInfo::class.java.classLoader))
    }

    /**
     * Request body for createRenter; fields not passed stay null.
     */
    private class CreateRenterRequest(
            val creditCardToken: CreditCardToken? = null,
            val titleIdToAddToRentalQueue: Long? = null,
            val signupOptionId: String? = null,
            val storedValueCode: String? = null,
            val membershipCampaignName: String? = null)

    /**
     * Every field is nullable; the success handler still dereferences the response itself with !!,
     * so a null body throws there.
     */
    private class CreateRenterResponse(
            val account: Account? = null,
            val nextBillingDate: DateTime? = null,
            val primaryBillingCard: PaymentAccount? = null,
            val rentalPlan: RentalPlanInfo? = null)
}
