package input

class InputContent(@JvmField val impl: Any)
