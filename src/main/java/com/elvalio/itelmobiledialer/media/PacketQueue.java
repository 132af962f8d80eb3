package com.elvalio.itelmobiledialer.media;

import app.media.send.MediaPacket;

import java.io.Serializable;

/**
 * Fixed ring of packet objects allocated up front and reused. dequeue reads at firstIndex and
 * enqueue advances lastIndex. Equal indexes mean empty, so at most size-1 packets are held.
 */
public class PacketQueue implements Serializable{
	private static final long serialVersionUID = -7652859439130948553L;
	private int[] seqList; 
	private MediaPacket[] queue;
	private int firstIndex;
	private int lastIndex;
	private int size;
	private int jitter;
	private boolean waiting;	
	
	public PacketQueue(int size,int bandwidth){		
		this.size=size;
		seqList = new int[size];
		queue = new MediaPacket[size];
		for (int i = 0; i < size; ++i)
          queue[i] = new MediaPacket(bandwidth);
		firstIndex = 0;
		lastIndex = 0;
		jitter = 1;
		waiting = false;
	}
	
	public PacketQueue(int size,int bandwidth, int jitterSize){		
		this.size=size;
		seqList = new int[size];
		queue = new MediaPacket[size];
		for (int i = 0; i < size; ++i)
          queue[i] = new MediaPacket(bandwidth);
		firstIndex = 0;
		lastIndex = 0;
		jitter = jitterSize;
		waiting = false;
	}
	
	// one pass over the ring that swaps neighbours whose sequence numbers are out of order
	public synchronized void reorder(){
		int i = firstIndex;
		// Walks i from firstIndex to lastIndex-1. Adding size unwraps a ring whose lastIndex has
		// wrapped below firstIndex. With size 8, first 6 and last 2, the pairs compared are (6,7),
		// (7,0) and (0,1). An empty queue does nothing.
		while((lastIndex > firstIndex && i < lastIndex - 1)||
				(lastIndex < firstIndex && i < lastIndex + size-1)){
			if(queue[i % size].getSequence() > queue[(i + 1) % size].getSequence()){
				MediaPacket temp = queue[(i) % size];
				queue[(i) % size] = queue[(i + 1) % size];
				queue[(i + 1) % size] = temp;
			}
			i++;
		}
	}
	
	public synchronized void addToTail(MediaPacket pkt) {
		// Steps firstIndex back one slot, wrapping 0 to size-1, so this packet is the next one
		// dequeue returns.
		firstIndex=((firstIndex-1)+size)%size;
		// notify is called under the lock, so the woken reader resumes only after this method
		// returns and the store below has happened.
		if (waiting && !isEmpty()) {
			waiting = false;
			notify();
		}	
		queue[firstIndex]=pkt;
	}
	
	public synchronized void deleteLast(){
		lastIndex = (lastIndex - 1 + size) % size;
	}
	
	public synchronized MediaPacket dequeue() {
		while (isEmpty()) {
			waiting = true;
			try {
				// Waits again after a wakeup that brought no data; an interrupt returns null,
				// as PriorityPacketQueue does, instead of a slot that holds no packet.
				wait();
			} catch (InterruptedException e) {				
				e.printStackTrace();
				return null;
			}
		}
		
		MediaPacket pkt = queue[firstIndex];
		firstIndex = (firstIndex + 1) % size;
		return pkt;
	}

	public synchronized MediaPacket enqueue() {
		lastIndex = (lastIndex + 1) % size;
		// A waiting reader is woken only once at least jitter packets are buffered.
		if ((waiting && !isEmpty() && shouldNotify(jitter))) {
			waiting = false;
			notify();			
		}		
		// lastIndex has caught up with firstIndex: the oldest packet is dropped for the new one
		if (isEmpty()) {
			firstIndex = (lastIndex + 1) % size;
		}
		// The slot object stays owned by the ring and is handed out again on a later wrap. It is
		// the one lastIndex passed, the last of the range dequeue reads from firstIndex.
		return queue[(lastIndex - 1 + size) % size];
	}

	public boolean isEmpty() {
		if (lastIndex == firstIndex)
			return true;
		else
			return false;
	}

	public boolean isFull() {
		if (((lastIndex - firstIndex) == -1)			
				|| ((lastIndex-firstIndex)==(size-1))) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isUniqueSequence(int seqNo) {
		// Keeps the last sequence seen in slot seqNo % size, so a repeat is caught until another
		// seqNo lands in that slot. With size 50, seqNo 57 overwrites 7. seqNo must be
		// non-negative or the index is negative.
		int index=seqNo % size;
		if(seqList[index]==seqNo){
			return false;
		}
		else{			
			seqList[index]=seqNo;
			return true;
		}
	}

	/**
	 * Clears only the duplicate history; indexes and buffered packets stay. Afterwards a seqNo of
	 * 0 reports as not unique.
	 */
	public void reset() {
		for(int i=0;i<seqList.length;i++){
			seqList[i] = 0;
		}
	}
		
	public boolean shouldNotify(int jitter) {
		// Number of buffered packets. With size 8, first 6 and last 2, this is (2-6+8)%8 = 4.
		return (lastIndex - firstIndex + size) % size >= jitter;
	}
	
}
