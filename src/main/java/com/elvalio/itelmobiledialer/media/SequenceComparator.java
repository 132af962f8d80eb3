/*
 * Orders media packets by ascending sequence number, casting both raw arguments to MediaPacket and
 * subtracting their sequences.
 */
package com.elvalio.itelmobiledialer.media;

import app.media.send.MediaPacket;

import java.util.Comparator;

final class SequenceComparator implements Comparator {

		@Override
		public int compare(Object me1, Object me2) {
			MediaPacket m1 = (MediaPacket) me1;
			MediaPacket m2 = (MediaPacket) me2;

			return (m1.getSequence() - m2.getSequence());
		}

	}
