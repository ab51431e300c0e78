/*
 * Holds the output tracks that caption samples are copied into.
 */
package reader

import subtitle.EncodedSample

class CaptionTrackReader(@JvmField val outputs: List<MutableList<EncodedSample>>)
