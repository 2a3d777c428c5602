package app.positions.model

class MoreTabMenuItem {
    private val icon:Int
    private val title:String



    /**
     * Fixed at construction; icon is a drawable resource id.
     */
    constructor(icon: Int,title:String) {
        this.icon = icon
        this.title = title
    }

    fun getTitle():String{
        return title
    }
    fun getIcon():Int{
        return icon
    }
}
