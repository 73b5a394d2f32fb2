/*
 * Stand-in for the Stripe Terminal SDK (a simulated internet reader, no network), written from the
 * app's calls. These are the configurations, status values, errors and payment models the
 * register's CardTerminal passes in or reads, with only the fields it uses. Terminal fills in the
 * payment intent's later fields (id, card, charges) as the payment moves along.
 */
package com.stripe.stripeterminal.external.models

import com.stripe.stripeterminal.external.callable.InternetReaderListener

// ---- Connection ----------------------------------------------------------

enum class ConnectionStatus {
    NOT_CONNECTED,
    DISCOVERING,
    CONNECTING,
    CONNECTED,
}

/** Why a connected reader went away on its own. */
enum class DisconnectReason {
    POWERED_OFF,
}

/** The reader's model. The simulated reader always reports the same one. */
enum class DeviceType {
    STRIPE_S700,
}

/** How to look for readers. */
sealed class DiscoveryConfiguration {
    /**
     * Readers registered at [location]. With [isSimulated], discovery finds one simulated reader;
     * without it, no real reader can be reached here and discovery finds none.
     */
    class InternetDiscoveryConfiguration(
        val location: String,
        val isSimulated: Boolean,
    ) : DiscoveryConfiguration()
}

/** How to connect to a discovered reader. */
sealed class ConnectionConfiguration {
    /**
     * [internetReaderListener] hears the reader if it drops. [failIfInUse] is kept but has no
     * effect, since nothing else ever holds the simulated reader.
     */
    class InternetConnectionConfiguration(
        val internetReaderListener: InternetReaderListener,
        val failIfInUse: Boolean,
    ) : ConnectionConfiguration()
}

/** A card reader found by discovery. */
class Reader(
    val id: String?,
    val label: String?,
    val location: String?,
    val deviceType: DeviceType?,
)

/** The connection token provider's failure, with a readable message. */
class ConnectionTokenException(message: String) : Exception(message)

// ---- Errors --------------------------------------------------------------

enum class TerminalErrorCode {
    UNEXPECTED_SDK_ERROR,
    NOT_CONNECTED_TO_READER,
    CONNECTION_TOKEN_PROVIDER_ERROR,
    READER_CONNECTION_NOT_AVAILABLE_OFFLINE,
    LOCATION_CONNECTION_NOT_AVAILABLE_OFFLINE,
    CANCELED,
    DECLINED_BY_STRIPE_API,
    DECLINED_BY_READER,
    OFFLINE_TRANSACTION_DECLINED,
    NOT_CONNECTED_TO_INTERNET_AND_REQUIRE_ONLINE_SET,
    AMOUNT_EXCEEDS_MAX_OFFLINE_AMOUNT,
    OFFLINE_PAYMENTS_DATABASE_TOO_LARGE,
    INTERAC_NOT_SUPPORTED_OFFLINE,
    ONLINE_PIN_NOT_SUPPORTED_OFFLINE,
    OFFLINE_AND_CARD_EXPIRED,
}

/** Stripe's own answer when the API refused something, such as a declined card. */
class ApiError(
    val message: String?,
    val declineCode: String?,
    val code: String?,
)

/**
 * A failed terminal call. [apiError] is set when Stripe's API refused it, and [paymentIntent]
 * when the failure belongs to a payment.
 */
class TerminalException(
    val errorCode: TerminalErrorCode,
    val errorMessage: String,
    val apiError: ApiError? = null,
    val paymentIntent: PaymentIntent? = null,
) : Exception(errorMessage)

// ---- Payments ------------------------------------------------------------

enum class CaptureMethod {
    Automatic,
}

/** What to do when the reader can't reach Stripe while creating a payment. */
enum class OfflineBehavior {
    /** Create it online when possible, otherwise create it to be stored on the reader. */
    PREFER_ONLINE,
    /** Fail instead of storing it on the reader. */
    REQUIRE_ONLINE,
}

/** Settings for creating one payment intent. */
class CreateConfiguration(val offlineBehavior: OfflineBehavior)

/** What a new payment intent is for. Made with [Builder]. */
class PaymentIntentParameters private constructor(
    val amount: Long,
    val currency: String,
    val captureMethod: CaptureMethod,
    val description: String?,
    val metadata: Map<String, String>?,
    val applicationFeeAmount: Long?,
) {
    /** The currency is "usd" unless set. */
    class Builder {
        private var amount = 0L
        private var currency = "usd"
        private var captureMethod = CaptureMethod.Automatic
        private var description: String? = null
        private var metadata: Map<String, String>? = null
        private var applicationFeeAmount: Long? = null

        fun setAmount(amount: Long) = apply { this.amount = amount }
        fun setCurrency(currency: String) = apply { this.currency = currency }
        fun setCaptureMethod(captureMethod: CaptureMethod) = apply { this.captureMethod = captureMethod }
        fun setDescription(description: String) = apply { this.description = description }
        fun setMetadata(metadata: Map<String, String>) = apply { this.metadata = metadata.toMap() }
        fun setApplicationFeeAmount(applicationFeeAmount: Long) = apply { this.applicationFeeAmount = applicationFeeAmount }

        fun build() = PaymentIntentParameters(amount, currency, captureMethod, description, metadata,
            applicationFeeAmount)
    }
}

/** The brand and last four digits of the card presented at the reader. */
class CardPresentDetails(
    val brand: String?,
    val last4: String?,
)

class PaymentMethod(val cardPresentDetails: CardPresentDetails?)

class PaymentMethodDetails(val cardPresentDetails: CardPresentDetails?)

/** One charge of a confirmed payment. */
class Charge(val paymentMethodDetails: PaymentMethodDetails?)

/** Present on a payment created to be stored on the reader; holds the card once collected. */
class OfflineDetails(val cardPresentDetails: CardPresentDetails?)

/**
 * One payment. [id] is null while the payment exists only on the reader, and is set once Stripe
 * has it. After collecting, the card is in [paymentMethod] (online) or [offlineDetails] (stored
 * on the reader); after an online confirm it is also in [charges].
 */
class PaymentIntent(
    id: String?,
    val amount: Long,
    val currency: String,
    val description: String?,
    val metadata: Map<String, String>?,
    val applicationFeeAmount: Long?,
    offlineDetails: OfflineDetails?,
) {
    var id: String? = id
        internal set
    var offlineDetails: OfflineDetails? = offlineDetails
        internal set
    var paymentMethod: PaymentMethod? = null
        internal set
    var charges: List<Charge> = emptyList()
        internal set
}

// ---- Offline -------------------------------------------------------------

enum class NetworkStatus {
    ONLINE,
    OFFLINE,
}

/**
 * The connected reader's side of [OfflineStatus]: whether it reaches Stripe, and the payments
 * stored on it waiting to be forwarded, counted and summed by currency (in cents).
 */
class ReaderOfflineStatus(
    val networkStatus: NetworkStatus,
    val offlinePaymentsCount: Int,
    val offlinePaymentAmountsByCurrency: Map<String, Long>,
)

/** A snapshot of offline payments. [reader] is null while no reader is connected. */
class OfflineStatus(val reader: ReaderOfflineStatus?)
