/*
 * Contract for filling a SEID_SDO from XML data, an encoding name and a version, failing with
 * SEIDException.
 */
package no.quanevan.bankid.seid.sdo.builder;

import no.quanevan.bankid.seid.sdo.components.SEID_SDO;
import no.quanevan.bankid.seid.sdo.exception.SEIDException;

public interface SEIDSDOBuilderInterface
{
	void buildSEIDSDO(SEID_SDO pSEIDSDO, String pSDOData, String pEncoding, String pSEIDSDOVersion) throws SEIDException;
}
