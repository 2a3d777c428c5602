package app.template

import unnamed.BasicTemplate

/**
 * Holds a template. A shared, replaceable holder is kept in the companion object.
 */
class TemplateHolder {

    companion object {
        /**
         * Replaceable shared holder; its template starts null until assigned.
         */
        @JvmField var instance: TemplateHolder = TemplateHolder()
        fun getInstance() = instance
    }

    @JvmField var template: BasicTemplate? = null
    fun setTemplate(value: BasicTemplate?) { template = value }

}
