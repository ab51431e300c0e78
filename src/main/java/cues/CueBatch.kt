/*
 * A batch of cue strings handed to player listeners together.
 */
package cues

class CueBatch(@JvmField val cues: List<String>)
