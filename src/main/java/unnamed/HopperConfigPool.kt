package unnamed

class HopperConfigPool
