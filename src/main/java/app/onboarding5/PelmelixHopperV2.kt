package app.onboarding5

import unnamed.PelmelixHopper
import unnamed.apiGet
import unnamed.sendData

object PelmelixHopperV2 {
    fun list(page: Int, perPage: Int, status: String, search: String, observer: Callback<Any>, timezoneObserver: Callback<Any>) =
        apiGet("/hopper", "page" to page, "per_page" to perPage, "status" to status, "search" to search)
            .sendData<Map<String, List<Map<String, Any?>>>> { data, error -> observer(data?.get("hoppers"), error) }

    fun save(observer: Callback<Any>, id: String?, tradingMode: String?, body: Map<String, Any?>) =
        PelmelixHopper.updateConfig(id ?: "", (body["config"] as? Map<String, Any?>) ?: body) { config, error -> observer(config, error) }
}
