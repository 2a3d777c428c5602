package unnamed

class GarreRoPool
