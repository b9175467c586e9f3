package no.quanevan.server.vos;

/**
 * The class containing information of P11 slot and token
 */
public class SlotAndTokenInfo {
	
/**
 * The Id of the slot
 */
private int slotId = -1;
/**
 * Version of the slot firmware
 */
private String slotFirmWareVersion = null;
/**
 * Version of the Slot hardware
 */
private String slotHardWareVersion = null;
/**
 * The manufacturer ID of the slot
 */
private String slotManufacturerId = null;
/**
 * Description of the slot
 */
private String slotDescription = null;
/**
 * Flags for the current slot
 */
private String[] slotFlags = null;
/**
 * The Label describing the content of the token
 */
private String tokenLabel = null;
/**
 * The token model
 */
private String tokenModel = null;
/**
 * The free private memory size
 */
private int tokenFreePrivateMemory = -1;
/**
 * The free public memory size
 */
private int tokenFreePublicMemory = -1;
/**
 * The Manufacturer Id of the token
 */
private String tokenManufacturerId = null;
/**
 * Maximum number of read write sesssions the token can have
 */
private int tokenMaxRWSessionCount = -1;
/**
 * Maximum number of sessions the token can have
 */
private int tokenMaxSessionCount = -1;
/**
 * The serial number of the token
 */
private String tokenSerialNumber = null;
/**
 * The token supported mechanisms
 */
private String[] tokenSupportedMechanisms = null;

/**
 * Every int field starts at -1 and every reference at null. A -1 marks a value never filled in, as
 * distinct from a reported 0. This class is not Serializable.
 */
public SlotAndTokenInfo(){
	
}

/**
 * Get slot description
 */
public String getSlotDescription() {
	return slotDescription;
}

/**
 * Get slot firmware version
 */
public String getSlotFirmWareVersion() {
	return slotFirmWareVersion;
}

/**
 * The flags of the slot
 */
public String[] getSlotFlags() {
	// Returns the stored array itself, so changing its elements changes this instance.
	return slotFlags;
}

/**
 * Get slot Hardware Version
 */
public String getSlotHardWareVersion() {
	return slotHardWareVersion;
}

/**
 * Get the slot Id
 */
public int getSlotId() {
	// Stays -1 until setSlotId is called, which lets readers tell an unset slot from slot 0.
	return slotId;
}

/**
 * The slot manufacturer id
 */
public String getSlotManufacturerId() {
	return slotManufacturerId;
}

/**
 * The reported free private memory size
 */
public int getTokenFreePrivateMemory() {
	// Returns -1 if the value was never set. Callers must not treat it as an amount of memory.
	return tokenFreePrivateMemory;
}

/**
 * The reported free public memory size
 */
public int getTokenFreePublicMemory() {
	return tokenFreePublicMemory;
}

/**
 * The token label
 */
public String getTokenLabel() {
	return tokenLabel;
}

/**
 * The Token's manufacturerId
 */
public String getTokenManufacturerId() {
	return tokenManufacturerId;
}

/**
 * The maximum number of allowed read write sessions for this token
 */
public int getTokenMaxRWSessionCount() {
	// Returns -1 if the value was never set. Check for it before comparing against a session
	// count.
	return tokenMaxRWSessionCount;
}

/**
 * The maximum allowed number of sessions for this token
 */
public int getTokenMaxSessionCount() {
	return tokenMaxSessionCount;
}

/**
 * The Token model
 */
public String getTokenModel() {
	return tokenModel;
}

/**
 * The Token serial number
 */
public String getTokenSerialNumber() {
	return tokenSerialNumber;
}

/**
 * The token supported mechanisms
 */
public String[] getTokenSupportedMechanisms() {
	// Returns the stored array reference, or null if the setter was never called.
	return tokenSupportedMechanisms;
}

/**
 * Set the slot description
 */
public void setSlotDescription(String slotDescription) {
	this.slotDescription = slotDescription;
}

/**
 * Set the slot's firmware version
 */
public void setSlotFirmWareVersion(String slotFirmWareVersion) {
	this.slotFirmWareVersion = slotFirmWareVersion;
}

/**
 * Set the slot flags
 */
public void setSlotFlags(String[] slotFlags) {
	// Stores the given array reference, including null, without copying it.
	this.slotFlags = slotFlags;
}

/**
 * Set the slot's harware version
 */
public void setSlotHardWareVersion(String slotHardWareVersion) {
	this.slotHardWareVersion = slotHardWareVersion;
}

/**
 * Set the slot id
 */
public void setSlotId(int slotId) {
	this.slotId = slotId;
}

/**
 * Set the slot's manufacturer id
 */
public void setSlotManufacturerId(String slotManufacturerId) {
	this.slotManufacturerId = slotManufacturerId;
}

/**
 * Set the amount of free space in the token's private portion for normal users
 */
public void setTokenFreePrivateMemory(int tokenFreePrivateMemory) {
	// No range check is made, so negative values other than -1 are stored as given and cannot be
	// told apart from real readings.
	this.tokenFreePrivateMemory = tokenFreePrivateMemory;
}

/**
 * Set the amount of free space in the token public portion for anonymous users
 */
public void setTokenFreePublicMemory(int tokenFreePublicMemory) {
	this.tokenFreePublicMemory = tokenFreePublicMemory;
}

/**
 * Set the token label
 */
public void setTokenLabel(String tokenLabel) {
	this.tokenLabel = tokenLabel;
}

/**
 * Set the token manufacturer id
 */
public void setTokenManufacturerId(String tokenManufacturerId) {
	this.tokenManufacturerId = tokenManufacturerId;
}

/**
 * Set the maximum number of read/write sessions reported for this token
 */
public void setTokenMaxRWSessionCount(int tokenMaxRWSessionCount) {
	// Stored as given. Nothing checks this value against the total session limit.
	this.tokenMaxRWSessionCount = tokenMaxRWSessionCount;
}

/**
 * Set the maximum number of sessions reported for this token
 */
public void setTokenMaxSessionCount(int tokenMaxSessionCount) {
	this.tokenMaxSessionCount = tokenMaxSessionCount;
}

/**
 * Set the token model
 */
public void setTokenModel(String tokenModel) {
	this.tokenModel = tokenModel;
}

/**
 * Set the token serial number
 */
public void setTokenSerialNumber(String tokenSerialNumber) {
	this.tokenSerialNumber = tokenSerialNumber;
}

/**
 * Set the Mechanisms supported in an array
 */
public void setTokenSupportedMechanisms(String[] tokenSupportedMechanisms) {
	this.tokenSupportedMechanisms = tokenSupportedMechanisms;
}

	
	
	
}
