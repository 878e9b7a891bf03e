/*
 * A backend call failure that says whether a retry may help, with an optional status code and
 * error code.
 */
package lk.kulunu.kulunupayguard.backend

class BackendApiException(
    message: String,
    val retryable: Boolean,
    val statusCode: Int? = null,
    val errorCode: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
