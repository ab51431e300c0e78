/*
 * A stateless class; its instances carry nothing but their type.
 */
package load

class LoadInfo
