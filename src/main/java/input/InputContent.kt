/*
 * Wraps input-method content info so it can be passed to the dispatch handler.
 */
package input

import content.ContentInfoImpl

class InputContent(@JvmField val impl: ContentInfoImpl)
