package app.hopper

import unnamed.Hopper

class HopperState(val hopper: Hopper?, val isNew: Boolean)
