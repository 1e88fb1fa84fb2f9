/*
 * Holds the SIM and network operator name, id and ISO code, and joins each triple into one
 * underscore-separated string. Every field starts as an empty string, so an unset field shows as
 * an empty part rather than "null".
 */
package com.syromex.advertising.apps.android.baseutils;

public class OperatorData {
	private String simOperatorName = "";
	private String simOperatorId = "";
	private String simOperatorIso = "";
	private String netOperatorName = "";
	private String netOperatorId = "";
	private String netOperatorIso = "";
	
	public String getSimOperatorName() {
		return simOperatorName;
	}
	public String getSimOperatorId() {
		return simOperatorId;
	}
	public String getSimOperatorIso() {
		return simOperatorIso;
	}
	public String getNetOperatorName() {
		return netOperatorName;
	}
	public String getNetOperatorId() {
		return netOperatorId;
	}
	public String getNetOperatorIso() {
		return netOperatorIso;
	}
	public void setSimOperatorName(String simOperatorName) {
		this.simOperatorName = simOperatorName;
	}
	public void setSimOperatorId(String simOperatorId) {
		this.simOperatorId = simOperatorId;
	}
	public void setSimOperatorIso(String simOperatorIso) {
		this.simOperatorIso = simOperatorIso;
	}
	public void setNetOperatorName(String netOperatorName) {
		this.netOperatorName = netOperatorName;
	}
	public void setNetOperatorId(String netOperatorId) {
		this.netOperatorId = netOperatorId;
	}
	public void setNetOperatorIso(String netOperatorIso) {
		this.netOperatorIso = netOperatorIso;
	}
	
	public String getNetworkOperatorString(){
		// Parts are joined in name_id_iso order: name "Op", id "123" and iso "de" give
		// "Op_123_de". All unset gives "__", and a setter given null puts "null" in that slot.
		return this.getNetOperatorName()+"_"+this.getNetOperatorId()+"_"+this.getNetOperatorIso();
	}
	
	public String getSimOperatorString(){
		// Uses the same layout for the SIM triple. A part that itself contains an underscore means
		// the string cannot always be split back into its three parts.
		return this.getSimOperatorName()+"_"+this.getSimOperatorId()+"_"+this.getSimOperatorIso();
	}
	
}
