package app.coinlist

import android.content.Context
import androidx.appcompat.app.AlertDialog

object CoinListLauncher {
    fun open(context: Context, coins: List<String>) {
        AlertDialog.Builder(context).setItems(coins.toTypedArray(), null).show()
    }
}
