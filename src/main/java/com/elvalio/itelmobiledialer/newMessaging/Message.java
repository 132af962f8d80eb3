package com.elvalio.itelmobiledialer.newMessaging;

import java.io.Serializable;

/**
 * One instant message or group operation as it travels between MessageProcessor and the SIP
 * provider: the SIP dialog fields (Call-ID, tags, branch, CSeq), the text and the group fields.
 * The queue of these is saved to MSG_QUEUE.txt, so it is Serializable.
 */
public final class Message implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * MessageProcessor.run switches on the ordinals, so the order is fixed: 1 and 9 are requests
	 * kept until answered, 2 the 200 OK for a received message (kept until the peer's ACK), 7 the
	 * ACK after a 200, 10 the one reply to a group update, 11 the reply to a group subscription,
	 * 12 a group update sent once.
	 */
	public enum MessageType {
		IM_NONE,
		IM_SEND,
		IM_RECEIVE,
		IM_100_TRYING,
		IM_200_OK_RECV,
		IM_404_NOT_FOUND,
		IM_ACK_RECV,
		IM_ACK_SEND,
		IM_200_OK_SEND,
		IM_GROUP_SEND,
		IM_GROUP_UPDATE_RECV,
		IM_GROUP_SUBSCRIBE_RECV,
		IM_GROUP_UPDATE_SEND
	}

	public enum MessageStatus {
		IM_NONE,
		IM_SEND_TRYING,
		IM_GROUP_CREATE,
		IM_GROUP_QUERY,
		IM_GROUP_SUBSCRIBE,
		IM_GROUP_UPDATE_SUBJECT_CHANGE,
		IM_GROUP_UPDATE_ADD,
		IM_GROUP_UPDATE_REMOVE,
		IM_GROUP_LEAVE
	}

	public String callID = "";
	public boolean isSuccessful;
	public MessageType msgType = MessageType.IM_NONE;
	public String msgContent = "";
	public boolean multiPart;
	public String multiPartNumber = "";

	private String fromUser = "";
	private String fromTag = "";
	private String toTag = "";
	private String user = "";
	private String groupId = "";
	private String groupName = "";
	private String groupMembers = "";
	private String branch = "";
	private MessageStatus msgStatus = MessageStatus.IM_NONE;
	private int sequenceNumber;
	private long timeStamp;

	@Override
	public Message clone() {
		try {
			return (Message) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public String getFromUser() {
		return fromUser;
	}

	public void setFromUser(String fromUser) {
		this.fromUser = fromUser;
	}

	public String getFromTag() {
		return fromTag;
	}

	public void setFromTag(String fromTag) {
		this.fromTag = fromTag;
	}

	public String getToTag() {
		return toTag;
	}

	public void setToTag(String toTag) {
		this.toTag = toTag;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupMembers() {
		return groupMembers;
	}

	public void setGroupMembers(String groupMembers) {
		this.groupMembers = groupMembers;
	}

	public String getBranch() {
		return branch;
	}

	public void setBranch(String branch) {
		this.branch = branch;
	}

	public MessageStatus getMsgStatus() {
		return msgStatus;
	}

	public void setMsgStatus(MessageStatus msgStatus) {
		this.msgStatus = msgStatus;
	}

	public void setMsgType(MessageType msgType) {
		this.msgType = msgType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
