package strategy

class BuiltInStrategy(val name: String, val id: String)
