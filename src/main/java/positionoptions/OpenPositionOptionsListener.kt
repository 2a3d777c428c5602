package positionoptions

interface OpenPositionOptionsListener {
    fun onSell()
    fun onShort()
    fun onCreateDca()
    fun onHold()
    fun onUnhold()
    fun onSplit()
    fun onReserve()
    fun onRemove()
}
