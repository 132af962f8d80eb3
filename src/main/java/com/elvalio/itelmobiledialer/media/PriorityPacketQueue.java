package com.elvalio.itelmobiledialer.media;

import app.media.send.MediaPacket;

import android.util.Log;

import java.io.Serializable;
import java.util.PriorityQueue;

/**
 * Keeps up to size packets ordered by ascending sequence. size must be positive: 0 makes isFull
 * true when empty, so remove() throws, and isUniqueSequence divides by zero.
 */
public class PriorityPacketQueue implements Serializable {
	private static final long serialVersionUID = -7652859439130948553L;

	// packets are kept ordered by sequence number
	private PriorityQueue<MediaPacket> queue;
	private int[] seqList;
	private int size;
	private int jitter;
	private boolean waiting;

	@SuppressWarnings("unchecked")
	public PriorityPacketQueue(int size, int bandwidth) {
		this.size = size;
		seqList = new int[size];
		queue = new PriorityQueue<>(this.size, new SequenceComparator());
		jitter = 1;
		waiting = false;
	}

	@SuppressWarnings("unchecked")
	public PriorityPacketQueue(int size, int bandwidth, int jitterSize) {

		this.size = size;
		seqList = new int[size];
		queue = new PriorityQueue<MediaPacket>(this.size, new SequenceComparator());
		jitter = jitterSize;
		waiting = false;

		Log.d("PriorityPacketQueue", "initializing queue with size: " + this.size + " and jitter: " + this.jitter);
	}

	/*
	 * Add packets to the queue
	 */
	public synchronized void addToTail(MediaPacket pkt) {
		this.enqueue(pkt);
	}

	/*
	 * Remove packet from the queue
	 */
	public synchronized MediaPacket dequeue() {
		if (isEmpty()) {
			waiting = true;
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Returns null if the queue is still empty after an interrupt or wake-up.
		return queue.poll();
	}

	/*
	 * Add packet to the queue
	 */
	public synchronized void enqueue(MediaPacket pkt) {

		// The head is the lowest sequence, so a full queue drops its oldest packet to make room.
		if (isFull()) {
			queue.remove();
		}

		queue.add(pkt);

		// Runs after the add, so the count includes pkt. With jitter 3, the reader wakes on the
		// add that makes 3 queued.
		if (waiting && !isEmpty() && shouldNotify(jitter)) {
			waiting = false;
			notify();
		}
	}

	/*
	 * Returns size of the PriorityQueue
	 */
	public int getSize() {
		return queue.size();
	}

	/*
	 * Returns whether the queue is empty or not
	 */
	public boolean isEmpty() {

		if (queue.size() == 0)
			return true;
		else
			return false;
	}

	public boolean isFull() {

		if (queue.size() >= size) {
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Returns whether the current sequence number is unique
	 */
	public boolean isUniqueSequence(int seqNo) {
		// Same duplicate rule as PacketQueue: one remembered sequence per slot seqNo % size.
		int index = seqNo % size;

		if (seqList[index] == seqNo) {
			return false;
		} else {
			seqList[index] = seqNo;
			return true;
		}
	}

	/*
	 * Resets the sequence numbers and clears the queue
	 */
	public void reset() {
		for (int i = 0; i < seqList.length; i++) {
			seqList[i] = 0;
		}

		// Unlike PacketQueue.reset, this also discards buffered packets.
		queue.clear();
	}

	/*
	 * Returns whether the queue should notify
	 */
	public boolean shouldNotify(int jitter) {
		return queue.size() >= jitter;
	}
}
