package unnamed

import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError

class PelmelixTemplate {
    companion object {
        fun getTemplates(callback: (List<Template>?, HopperAPIError?) -> Unit) =
            HopperAPIGetTemplatesRequest("").send(HopperAPIGetTemplatesResponse::class.java, callback) { (it as HopperAPIGetTemplatesResponse?)?.data?.templates }

        fun getMarketTemplates(callback: (List<MarketTemplate>?, HopperAPIError?) -> Unit) =
            apiGet("/template/market").sendData(callback)

        fun getOneTemplate(templateId: Int, callback: (Template?, HopperAPIError?) -> Unit) =
            apiGet("/template/$templateId").sendData(callback)

        fun getBasicTemplateForExchange(exchange: String, callback: (List<BasicTemplate>?, HopperAPIError?) -> Unit) =
            apiGet("/template/basic", "exchange" to exchange).sendData(callback)

        fun loadTemplateIntoHopper(templateId: Int, hopperId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/template/$templateId/load", "hopper_id" to hopperId).sendMessage(callback)

        fun loadMarketTemplateIntoHopper(templateId: Int, hopperId: Int, callback: (String?, HopperAPIError?) -> Unit) =
            apiPost("/template/market/$templateId/load", "hopper_id" to hopperId).sendMessage(callback)
    }
}
