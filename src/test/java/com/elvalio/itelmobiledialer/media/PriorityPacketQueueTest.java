/*
 * Unit tests on PriorityPacketQueue and PacketQueue without the app harness, using minimal packets
 * that packet() builds with only a sequence set. Blocking cases start a reader thread, spin until
 * it is WAITING, and then act from the test thread.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.media.send.MediaPacket;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The voice receive path's jitter buffer (RtpAudio): in sequence order, a reader waits for the jitter. And the
 * ring of reused packets (PacketQueue): a producer fills the slot enqueue gives, a reader dequeues in order.
 */
@RunWith(RobolectricTestRunner.class)
public class PriorityPacketQueueTest {

	static MediaPacket packet(int sequence) {
		MediaPacket p = new MediaPacket(1);
		p.setSequence(sequence);
		return p;
	}

	@Test
	public void aWaitingReaderWakesOnceTheJitterIsBufferedAndGetsThePacketsInSequence() throws Exception {
		PriorityPacketQueue queue = new PriorityPacketQueue(50, 160, 3);
		AtomicReference<MediaPacket> got = new AtomicReference<MediaPacket>();
		Thread reader = new Thread(() -> got.set(queue.dequeue()));
		reader.start();
		// Polling until the reader blocks ensures the enqueues below happen after it is waiting.
		while (reader.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		queue.enqueue(packet(12));
		// With these arguments, two buffered packets leave the reader blocked and the third wakes
		// it. Packets arriving as 12, 10, 11 come out as 10, 11, 12.
		queue.enqueue(packet(10));
		Thread.sleep(100);
		assertNull(got.get());
		queue.enqueue(packet(11));
		reader.join(2000);
		assertEquals(10, got.get().getSequence());
		assertEquals(11, queue.dequeue().getSequence());
		assertEquals(12, queue.dequeue().getSequence());
	}

	@Test
	public void aRepeatedSequenceIsRefusedAndAFullBufferDropsItsOldest() {
		// The second check of 7 is refused. Enqueuing 5 to 8 leaves three packets, and the
		// expected head of 6 shows that 5 was dropped.
		PriorityPacketQueue queue = new PriorityPacketQueue(3, 160, 1);
		assertTrue(queue.isUniqueSequence(7));
		assertFalse(queue.isUniqueSequence(7));
		for (int seq = 5; seq <= 8; seq++) {
			queue.enqueue(packet(seq));
		}
		assertEquals(3, queue.getSize());
		assertEquals(6, queue.dequeue().getSequence());
	}

	@Test
	public void theRingGivesBackTheFilledSlotsInOrderAndAFullRingDropsItsOldest() {
		PacketQueue ring = new PacketQueue(4, 160);
		for (int seq = 1; seq <= 2; seq++) {
			// enqueue hands back a slot for the caller to fill, so the sequence is set on the
			// returned packet.
			ring.enqueue().setSequence(seq);
		}
		assertEquals(1, ring.dequeue().getSequence());
		assertEquals(2, ring.dequeue().getSequence());
		// After four more enqueues the test expects 3 to be gone and 4 to be the head.
		for (int seq = 3; seq <= 6; seq++) {
			ring.enqueue().setSequence(seq);
		}
		assertFalse(ring.isEmpty());
		assertEquals(4, ring.dequeue().getSequence());
	}

	@Test
	public void aRingReaderWokenWithNothingQueuedWaitsOnAndAnInterruptGivesNoPacket() throws Exception {
		PacketQueue ring = new PacketQueue(4, 160);
		// The packet(99) starting value lets a null result show that dequeue returned nothing,
		// rather than never having set got.
		AtomicReference<MediaPacket> got = new AtomicReference<MediaPacket>(packet(99));
		Thread reader = new Thread(() -> got.set(ring.dequeue()));
		reader.start();
		while (reader.getState() != Thread.State.WAITING) {
			Thread.sleep(5);
		}
		synchronized (ring) {
			// A wake-up with nothing queued must send the reader back to waiting; only the
			// interrupt makes dequeue return null.
			ring.notifyAll();
		}
		Thread.sleep(100);
		assertEquals(Thread.State.WAITING, reader.getState());
		reader.interrupt();
		reader.join(2000);
		assertNull(got.get());
		assertTrue(ring.isEmpty());
	}
}
