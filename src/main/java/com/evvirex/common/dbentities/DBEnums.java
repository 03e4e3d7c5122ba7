/*
 * Collects shared numeric and string identifiers into nested holder classes, interfaces and one
 * enum, so callers refer to them by name instead of by literal. Nearly all of them are plain
 * compile-time constants. The only computed value is AD_USER_ATTRIBUTES_IDS, a HashSet built at
 * class load from five FixedStaticAttributeId entries.
 */
package com.evvirex.common.dbentities;

import com.google.common.collect.Sets;

import java.util.Set;

public class DBEnums {

	public static final int SAMPLE_APP = -1;
	public static final String OFF_SITE_SAV = "Off-Site";
	public static final String UNKNOWN_SAV = "UNKNOWN";
	public static final int DEFAULT_ACCOUNT_ID = 0;
	public static final int GROUP_ALL = 1;
	/**
	 * Lookups use boxed Integers, so an int argument is autoboxed. The five IDs are compile-time
	 * constants, which is why they can be used here even though FixedStaticAttributeId is declared
	 * further down.
	 */
	public static final Set<Integer> AD_USER_ATTRIBUTES_IDS = Sets.newHashSet(FixedStaticAttributeId.AD_DEPARTMENT, FixedStaticAttributeId.AD_OFFICE, FixedStaticAttributeId.AD_TITLE, FixedStaticAttributeId.USER_FULL_NAME, FixedStaticAttributeId.EMAIL_ADDRESS);

	/**
	 * Fields of a nested interface are implicitly public static final, so these strings are
	 * constants just like those in the static classes.
	 */
	public interface MonitorNames {
		String WEB_USAGE_OTHER = "Web - Usage - Other";
		String WEB_USAGE = "Web - Usage";
		String JAVA = "Java";
		String RDP_TCP = "RDP (TCP)";
	}

	public interface ContainerNames {
		String EVVIREX_ENABLER = "Evvirex Enabler";
	}

	public interface BusinessRoleNames {
		String MANUFACTURER = "MANUFACTURER";
		String MODEL = "MODEL";
	}

	public static class CardinalityValues {
		public static final int INFINITY = -1; //represent infinity for thresholds etc.
	}

	/**
	 * PERFORMANCE is 9 here but 0 in MonitoredAttrType. The two holders share the name but not the
	 * value, so the class prefix must always be written.
	 */
	public static class MonitoredAttrUsage {
		public static final int PERFORMANCE = 9;
		public static final int DETECTION = 10;

	}

	public static class MonitoredAttrType {
		public static final int PERFORMANCE = 0;
		public static final int AVAILABILITY = 1;
	}

	public static class DistributionType{
		public static final int IDENTITY = 0;
		public static final int MINUS_IDENTITY = 1;
		public static final int LOG10 = 2;
		public static final int MINUS_LOG10 = 3;
		public static final int LATENCY_QUANT = 4;
		public static final int RESPONSE_TIME_QUANT = 5;
		public static final int INV_THROUGHPUT_QUANT = 6;
	}

	/**
	 * Each grade carries an id that differs from its ordinal. Invalid has ordinal 0 but id -1, and
	 * High has ordinal 2 but id 1, so numeric values must come from getId(), not ordinal().
	 */
	public enum BasicProfileGrade {
		Invalid(-1),
		Low(0),
		High(1);

		private int id;

		public int getId() {
			return id;
		}

		private BasicProfileGrade(int id){
			this.id = id;
		}
	}

	/**
	 * OPEN and CLOSED start at 1, so a zero-initialized int matches neither.
	 */
	public static class FileStatus {
		public final static int OPEN = 1;
		public final static int CLOSED = 2;
	}

	/**
	 * These are dotted strings, a separate scheme from FixedStaticAttributeId, which also defines
	 * DEVICE_TYPE and OPERATING_SYSTEM as integers.
	 */
	public static class StaticAttributeOID {
		public static final String DEVICE_TYPE = "8.2";
		public static final String OS = "0.4";
	}

	/**
	 * These are value IDs, kept apart from the attribute IDs below. Both holders are plain ints,
	 * so nothing in the types stops one from being passed where the other is expected.
	 */
	public static class FixedStaticAttributeValueId {
		public static final int INVALID_ID = -1;
		public static final int DISCONNECTED_SAV_ID = 35;
		public static final int CONNECTING_SAV_ID = 36;
		public static final int REPORTING_SAV_ID = 37;
		public static final int NOT_REPORTING_SAV_ID = 50;
	}

	/**
	 * The IDs are not in numeric order and mix small numbers with values in the 32000 range. A new
	 * entry must be checked against the whole list so that no number is reused; every value
	 * currently here is distinct.
	 */
	public static class FixedStaticAttributeId {
		public static final int USERNAME = 1;
		public static final int AGENT_VERSION = 5;
		public static final int INSTALLED_APPLICATIONS = 6;
		public static final int SUBNET = 11;
		public static final int IP = 13;
		public static final int HOSTNAME = 14;
		public static final int LOCATION = 18;
		public static final int CLIENT_HOSTNAME = 87;
		public static final int EP_STATUS = 20;
		public static final int RUNNING_PROCESSES = 24;
		public static final int AGENT_STATE = 34;
		public static final int ACTIVE_SUBNET = 46;
		public static final int ENFORCE_PRIVACY = 92;
		public static final int DEVICE_TYPE = 93;

		public static final int OPERATING_SYSTEM = 2; //see also StaticAttributeOID.OS
		public static final int OUTLOOK_ADDINS = 2013;
		public static final int CURRENT_AGGREGATION_SERVER = 32014;
		public static final int AGENT_HEALTH_STATUS = 32015;
		public static final int AGENT_LOG_LEVEL = 32016;
		public static final int DEVICE_ID = 32017;
		public static final int NETWORK_IN_USE = 32024;
		public static final int LAST_REPORTING_DAY = 32027;
		public static final int EMAIL_ADDRESS = 32050;
		public static final int HYPERVISOR_NAME = 32035;
		public static final int AGENT_TRANSPORT_PROTOCOL = 32;
		public static final int COUNTRY = 32020;
		public static final int CITY = 32022;
		public static final int STATE = 32021;
		public static final int EXTERNAL_IP = 32072;
		public static final int GEO_COORDINATES = 32073;
		public static final int REGION = 32077;
		public static final int LOCATION_LAT = 32078;
		public static final int LOCATION_LNG = 32079;
		public static final int ACCOUNT_ID = 32080;
		public static final int ON_SITE = 32081;
		public static final int ON_VPN = 32082;
		public static final int SITE_NAME = 32083;
		public static final int SITE_DESCRIPTION = 32084;
		public static final int SITE_LOCATION = 32085;
		public static final int AD_DEPARTMENT = 32086;
		public static final int AD_OFFICE = 32087;
		public static final int AD_TITLE = 32088;
		public static final int USER_FULL_NAME = 32090;
		public static final int SERVER_IP = 32091;
		public static final int SERVER_NAME = 32092;
		public static final int LAST_REBOOT_TIME = 32093;
		public static final int SERVER_HOST_NAME = 32094;
		public static final int RELIABILITY_GRADE = 32107;
		public static final int MODEL_VERSION = 32108;
		public static final int AGENT_IDENTIFICATION = 32109;
		public static final int CITRIX_ZONE_NAME = 32112;
		public static final int OS_TYPE = 32115;
		public static final int CHANGE_PILOT_GROUP = 32117;
		public static final int EVVIREX_PILOT_GROUP_AD = 32118;
		public static final int EVVIREX_PILOT_GROUP_REG = 32119;

		public static final int CPU_MODEL = 32130;
		public static final int CPU_GENERATION = 32131;
		public static final int CPU_TYPE = 32132;
		public static final int APPLICATION_ID = 32051;
		public static final int APPLICATION_NAME = 32052;
		public static final int APPLICATION_VERSION = 32053;
		public static final int WIFI_SSID = 32138;
		public static final int WIFI_BSSID = 32139;

		//------------Current device properties---------
		public static final int CPU_CORES = 59;
		public static final int CPU_FREQUENCY = 7;
		public static final int HW_MODEL = 32018;
		public static final int MS_OFFICE_VERSION = 32075;
		public static final int HW_MANUFACTURER = 32019;
		public static final int MEMORY_SIZE = 8;
		public static final int VM_MEMORY_RESERVATION = 32038;
		public static final int VM_MEMORY_LIMIT = 32039;
		public static final int OS_VERSION = 4;
	}

	/**
	 * These are string labels rather than IDs, so comparing them with equals is case-sensitive.
	 */
	public static class NetworkInUse {
		public static final String MOBILE = "Mobile";
		public static final String WIFI = "WiFi";
		public static final String LAN = "LAN";
	}

}
