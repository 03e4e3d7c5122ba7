/*
 * Holds the attributes of one simulated session and turns them into an AttributeValueList XML
 * fragment. The handshake message type decides which identifying attributes follow the session
 * type and the optional client hostname, and all attribute ids come from Configuration. The
 * session state object is only stored and returned here, and epmPathId and myPathId start null
 * because the constructor does not set them.
 */
package com.evvirex.agentSimulator.simulator.agentManager;

import com.evvirex.agentSimulator.simulator.Configuration;
import com.evvirex.agentSimulator.simulator.agentManager.sessionStates.SessionState;

import org.apache.log4j.Logger;

public class SessionContext{
	
		private static final org.apache.log4j.Logger logger = Logger.getLogger(SessionContext.class.getName());
	
		/**
		 * Selects which identity attributes getSessionUpdateMessage writes for the session.
		 */
		public static enum SessionHandShakeMsgType {
			AGENTLESS,
			AGENTPHYSICALID,
			CLIENTPATHID,
			MYPATHID,
			MYPATHIDCLIENT,
			MOBILE
		}
	
	
		private Integer physicalId = null;
		private Integer localPathId = null;
		/**
		 * Written as the my-path attribute value for MYPATHID and MYPATHIDCLIENT messages; it
		 * stays null until setEPMPathId is called.
		 */
		private Integer epmPathId = null;
		private Integer clientPathId = null;
		private String userName = null;
		private String IP = null;
		private String sessionType = null;
		private String clientHostname = null;
		private SessionState sState = null;
		private SessionHandShakeMsgType msgType = null;	
		/**
		 * Kept apart from epmPathId; the update message writes epmPathId, not this field, under
		 * the my-path attribute id.
		 */
		private Integer myPathId = null;
		private String mobileIdentifier = null;
			
		/**
		 * Arguments are stored as given with no checks; a null msgType yields a message that holds
		 * only the session type and hostname.
		 */
		public SessionContext(String userName, String IP, String sessionType, String clientHostname, Integer physicalId, Integer clientPathId, Integer localPathId, String mobileIdentifier, SessionHandShakeMsgType msgType) {
			super();
			this.userName = userName;
			this.IP = IP;
			this.sessionType = sessionType;
			this.clientHostname = clientHostname;
			this.physicalId = physicalId;
			this.localPathId = localPathId;
			this.clientPathId = clientPathId;
			this.msgType = msgType;
			this.mobileIdentifier = mobileIdentifier;
		}

		public Integer getLocalPathId() {
			return localPathId;
		}
		public void setLocalPathId(Integer localPathId) {
			this.localPathId = localPathId;
		}
		public SessionState getSessionState() {
			return sState;
		}
		public void setSessionState(SessionState sState) {
			this.sState = sState;
		}
		public Integer getPhysicalId() {
			return physicalId;
		}
		public void setPhysicalId(Integer physicalId) {
			this.physicalId = physicalId;
		}
		public Integer getEPMPathId() {
			return epmPathId;
		}
		public void setEPMPathId(Integer epmPathId) {
			this.epmPathId = epmPathId;
		}
		public String getIP() {
			return IP;
		}
		public void setIP(String IP) {
			this.IP = IP;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getSessionType() {
			return sessionType;
		}
		public void setSessionType(String sessionType) {
			this.sessionType = sessionType;
		}
		public String getClientHostname() {
			return clientHostname;
		}

		public Integer getClienPathId() {
			return clientPathId;
		}
		
		
		public void setClientPathId(Integer clientPathId) {
			this.clientPathId = clientPathId;
		}	
	
		public SessionHandShakeMsgType getMsgType() {
			return msgType;
		}
		
		public void setMsgType(SessionHandShakeMsgType msgType) {
			this.msgType = msgType;
		}
		
		
		public Integer getMyPathId() {
			return myPathId;
		}
		
		public void setMyPathId(Integer myPathId) {
			this.myPathId = myPathId;
		}
		
		public String getMobileIdentifier() {
			return mobileIdentifier;
		}

		
		public String getSessionUpdateMessage() {
			// Reads the current msgType field, so calling setMsgType before this changes which
			// attributes are sent.
			String msg = getSessionUpdateMessageByMsgTpe(msgType);
			if(logger.isDebugEnabled()) logger.debug("Session Update Message is going to be sent : " + msg);
			return msg;
		}

		/**
		 * The XML is built in a fixed order: session type, hostname if present, then the branch
		 * for msgType. For MOBILE with no hostname the list holds exactly the session type entry
		 * and the mobile identifier entry.
		 */
		private String getSessionUpdateMessageByMsgTpe(SessionHandShakeMsgType msgType) {
			StringBuilder sb = new StringBuilder();
			Integer userNameAttrId = Configuration.getUserNameAttrId();
			Integer ipAttrId = Configuration.getClientIpAttrId();
			Integer sessionTypeAttrId = Configuration.getSessionTypeAttrId();
			Integer clientHostnameAttrId = Configuration.getClientHostnameAttrId();
			Integer physicalOrClientPathIdAtrrId = Configuration.getClientPathPhysicalAttrId();
			Integer myPathIdAtrrId = Configuration.getMyPathAttrID();
			Integer mobileIdentifierId = Configuration.getMobileIdentifierAttrId();

			sb.append("<AttributeValueList>");
			// Session type is always written first; string concatenation turns a null value into
			// the text null.
			sb.append("<AttributeValue id=\"" + sessionTypeAttrId + "\" type=\"String\" value=\"" + getSessionType() + "\" />"); 
			// Hostname is the only attribute skipped when null.
			if (getClientHostname() != null) {
				sb.append("<AttributeValue id=\"" + clientHostnameAttrId + "\" type=\"String\" value=\"" + getClientHostname() + "\" />"); 
			}			
			// AGENTLESS writes username and IP unconditionally, even when they are null.
			if(msgType == SessionHandShakeMsgType.AGENTLESS) {
				sb.append("<AttributeValue id=\"" + userNameAttrId + "\" type=\"String\" value=\"" + getUserName() + "\" />");
				sb.append("<AttributeValue id=\"" + ipAttrId + "\" type=\"String\" value=\"" + getIP() + "\" />"); 
			} else if(msgType == SessionHandShakeMsgType.MOBILE) {
				sb.append("<AttributeValue id=\"" + mobileIdentifierId + "\" type=\"String\" value=\"" + mobileIdentifier+ "\" />");
			} else if(msgType == SessionHandShakeMsgType.AGENTPHYSICALID) {
				String userName = getUserName();
				String ip = getIP();
				if(userName != null && ip != null){
					sb.append("<AttributeValue id=\"" + userNameAttrId + "\" type=\"String\" value=\"" + userName + "\" />");
					sb.append("<AttributeValue id=\"" + ipAttrId + "\" type=\"String\" value=\"" + ip + "\" />");
				} else{
					logger.warn("Connecting agentfull session with physical agent id instead of sending username and ip since username and/or ip not supplied on connection msg");
					sb.append("<AttributeValue id=\"" + physicalOrClientPathIdAtrrId + "\" type=\"Integer\" value=\"" + getPhysicalId()+ "\" />");
				}
			} else if(msgType == SessionHandShakeMsgType.CLIENTPATHID) {
				// CLIENTPATHID reuses the physical id's attribute id but fills it with the client
				// path id.
				sb.append("<AttributeValue id=\"" + physicalOrClientPathIdAtrrId + "\" type=\"Integer\" value=\"" + getClienPathId()+ "\" />");
			} else if(msgType == SessionHandShakeMsgType.MYPATHID) {
				// MYPATHID sends the physical id and then epmPathId; for example, physicalId 7 and
				// epmPathId 3 give two Integer attributes with values 7 and 3.
				sb.append("<AttributeValue id=\"" + physicalOrClientPathIdAtrrId + "\" type=\"Integer\" value=\"" + getPhysicalId()+ "\" />");
				sb.append("<AttributeValue id=\"" + myPathIdAtrrId + "\" type=\"Integer\" value=\"" + getEPMPathId()+ "\" />");
			} else if(msgType == SessionHandShakeMsgType.MYPATHIDCLIENT) {
				// MYPATHIDCLIENT differs from MYPATHID only in sending the client path id in the
				// first attribute.
				sb.append("<AttributeValue id=\"" + physicalOrClientPathIdAtrrId + "\" type=\"Integer\" value=\"" + getClienPathId()+ "\" />");
				sb.append("<AttributeValue id=\"" + myPathIdAtrrId + "\" type=\"Integer\" value=\"" + getEPMPathId()+ "\" />");
			} 
			// The closing tag is always added, so a msgType that matches no branch still yields a
			// complete list.
			sb.append("</AttributeValueList>");
			return sb.toString();
		}

		@Override
		public String toString() {
			return "SessionContext{" +
					"physicalId=" + physicalId +
					", localPathId=" + localPathId +
					", epmPathId=" + epmPathId +
					", clientPathId=" + clientPathId +
					", userName='" + userName + '\'' +
					", IP='" + IP + '\'' +
					", sessionType='" + sessionType + '\'' +
					", clientHostname='" + clientHostname + '\'' +
					", sState=" + sState +
					", myPathId=" + myPathId +
					'}';
		}
	}
