/*
 * Holds the outcome of a UCPID exchange: status code, status string, success flag, decoded person
 * info and the response object. Each is set through its own setter, with no checks between them.
 * UCPIDManager reads isSuccessful and, on success, the person info's nonce and CP request number.
 */
package com.bradezo.crypto.ucpid;

import com.bradezo.crypto.ucpid.response.PersonInfo;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;
import com.bradezo.crypto.ucpid.response.UCPIDStatusCode;

public class UCPIDResponseResult {
	private UCPIDStatusCode ucpidStatusCode;
	private UCPIDResponse ucpidResponse;
	private String statusString;
	/**
	 * Defaults to false until setSuccessful is called, so a result that was never filled in reads
	 * as failed.
	 */
	private boolean isSuccessful;
	private PersonInfo personInfo;
	
	public UCPIDStatusCode getUcpidStatusCode() {
		return ucpidStatusCode;
	}
	public void setUcpidStatusCode(UCPIDStatusCode ucpidStatusCode) {
		this.ucpidStatusCode = ucpidStatusCode;
	}
	public String getStatusString() {
		return statusString;
	}
	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}
	public boolean isSuccessful() {
		return isSuccessful;
	}
	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}
	public PersonInfo getPersonInfo() {
		return personInfo;
	}
	public void setPersonInfo(PersonInfo personInfo) {
		this.personInfo = personInfo;
	}
	
	/**
	 * Skips a null status code, status string or person info, always prints isSuccessful, and
	 * never prints the stored UCPIDResponse.
	 */
	@Override
	public String toString () {
		StringBuilder builder = new StringBuilder();
		
		builder.append("UCPIDResponseResult [");
		if (this.ucpidStatusCode != null) {
			builder.append("\n\t");
			builder.append("ucpidStatusCode=");
			builder.append(this.ucpidStatusCode);
			builder.append(", ");
		}
		if (this.statusString != null) {
			builder.append("\n\t");
			builder.append("statusString=");
			builder.append(this.statusString);
			builder.append(", ");
		}
		builder.append("\n\t");
		builder.append("isSuccessful=");
		builder.append(this.isSuccessful);
		if (this.personInfo != null) {
			builder.append("\n\t");
			builder.append("personInfo=");
			builder.append(this.personInfo.toString());
		}

		builder.append("]");
		
		return builder.toString();
	}
	
	public void setUcpidResponse(UCPIDResponse ucpidResponse) {
		this.ucpidResponse = ucpidResponse;
	}
	public UCPIDResponse getUcpidResponse() {
		return ucpidResponse;
	}
}
