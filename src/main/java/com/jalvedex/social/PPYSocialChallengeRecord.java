package com.jalvedex.social;

/**
 * A challenge: its definition, the player it goes to, a message and a payload that is either text
 * (type 0) or bytes (type 1). A challenge that the server holds also has its record id.
 */
public final class PPYSocialChallengeRecord {
	private int recordID;
	private int challengeDefinitionID;
	private int receiverUserID;
	private String message;
	/**
	 * Starts at 0, the text type, before any payload is set.
	 */
	private int payloadType;
	private String payload;
	private byte[] payloadBinary;

	public final int getChallengeDefinitionID() {
		return this.challengeDefinitionID;
	}

	public final String getMessage() {
		return this.message;
	}

	public final String getPayload() {
		return this.payload;
	}

	public final byte[] getPayloadBinary() {
		return this.payloadBinary;
	}

	public final int getPayloadType() {
		return this.payloadType;
	}

	public final int getReceiverUserID() {
		return this.receiverUserID;
	}

	public final void setChallengeDefinitionID(int challengeDefinitionID) {
		this.challengeDefinitionID = challengeDefinitionID;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Each payload setter switches payloadType but leaves the other payload field as it was.
	 * payloadType tells which of the two is current.
	 */
	public final void setPayload(String payload) {
		this.payload = payload;
		this.payloadType = 0;
	}

	public final void setPayloadBinary(byte[] payloadBinary) {
		this.payloadBinary = payloadBinary;
		this.payloadType = 1;
	}

	public final void setReceiverUserID(int receiverUserID) {
		this.receiverUserID = receiverUserID;
	}

	public final void setRecordID(int recordID) {
		this.recordID = recordID;
	}
}
