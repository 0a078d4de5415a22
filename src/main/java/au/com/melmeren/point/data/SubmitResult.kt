/*
 * The outcome of one post: success, no HTTP response, or a non-success status code.
 */
package au.com.melmeren.point.data

sealed class SubmitResult {
    object Success : SubmitResult()
    object NetworkError : SubmitResult()
    data class HttpError(val code: String) : SubmitResult() {
        override fun toString(): String = "Error(code=$code)"
    }
}
