package app.onboarding5

class PaperBalanceManager {
    private var rawPaperBalance: Map<String, Double>? = null

    fun getInstance() = shared

    fun getRawPaperBalance() = rawPaperBalance

    fun initializePaperBalance(balance: Map<String, Double>?) {
        rawPaperBalance = balance
    }

    fun generatePaperBalanceList(): Map<String, Double> = rawPaperBalance ?: emptyMap()

    companion object {
        private val shared = PaperBalanceManager()
    }
}
