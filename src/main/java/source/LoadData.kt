/*
 * Load data that carries only an integer data type.
 */
package source

class LoadData(@JvmField val dataType: Int)
