package app.positions.model

class HoldingTimeOption {
    private val days:Int
    private val title:String



    /**
     * Fixed at construction; days is stored unchecked, zero or negative included.
     */
    constructor(days: Int,title:String) {
        this.days = days
        this.title = title
    }

    fun getTitle():String{
        return title
    }
    fun getDays():Int{
        return days
    }
}
