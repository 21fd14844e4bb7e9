/**
 * Three outcomes of an SSL test: success, SSL failure, other failure.
 */
enum class SSLTestResult {
    Success,
    SSLError,
    OtherError
}
