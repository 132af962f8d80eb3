package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the operator's provisioning answer gives for one operator code: the features the dialer
 * offers, the switch to register with, the call-through access numbers and languages, and the
 * web addresses. It is saved as the internal file "STUN_INFO_" so the dialer can start offline.
 * country is in the same order as accessNumbers, language in the same order as languageId.
 */
public class StunInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public String operatorName = "";

	public boolean VOIP;
	public boolean VIDEO;
	public boolean IM;
	public boolean SMS;
	public boolean TOPUP;
	public boolean VAS;
	public boolean RATE;
	public boolean CALLTHROUGH;
	public boolean AUTO_PROVISION;
	public boolean FILE_TRANSFER;

	/** 0 none, 1 PIN, 2 PIN and pass. */
	public int DID_AUTHENTICATION_TYPE;

	public ByteArray IVR_EXTENSION = new ByteArray();
	public ByteArray SUPPORT_EXTENSION = new ByteArray();
	public ByteArray VOICE_MAIL_EXTENSION = new ByteArray();
	public ByteArray dialerVersion = new ByteArray();

	public String autoUpdateUrl = "";
	public String billingUrl = "";
	public String profilePictureBaseUrl = "";
	public String defaultAccessNumber = "";
	public String defaultLanguage = "";
	public String moneyTransferIP = "";
	public int moneyTransferPort;
	public int mobileTopUpServerPort;

	public ArrayList<String> country = new ArrayList<String>();
	public ArrayList<String> accessNumbers = new ArrayList<String>();
	public ArrayList<String> language = new ArrayList<String>();
	public ArrayList<String> languageId = new ArrayList<String>();
	public ArrayList<String> operatorWebsite = new ArrayList<String>();
	public ArrayList<String> signupNumbers = new ArrayList<String>();
	public ArrayList<String> duSignallingDomain = new ArrayList<String>();

	/** The switch address as the provisioning answer gives it: the IPv4 address as an int, and the UDP port. */
	public int switchIp;
	public int switchPort;
	/** Port of the switch's SMS gateway on the switch host, 0 when the operator has none. */
	public int smsGatewayPort;

	public boolean isSwitchIpIntAndPortInvalid() {
		return switchIp == 0 || switchPort <= 0 || switchPort > 65535;
	}
}
