package unnamed

import com.google.gson.Gson

fun Hopper(map: Map<String, Any?>): Hopper = Gson().fromJson(Gson().toJsonTree(map), Hopper::class.java)
