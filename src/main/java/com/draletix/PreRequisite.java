/*
 * Wraps a single pre-requisite id, set by the constructor and serialized under pre_Req_ID.
 */
package com.draletix;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PreRequisite {
	
	@Expose
	@SerializedName("pre_Req_ID")
	private String preReqId;
	
	
	public PreRequisite(String id){
		
		this.setPreReqId(id);
	}
	

	public String getPreReqId() {
		return preReqId;
	}

	public void setPreReqId(String preReqId) {
		this.preReqId = preReqId;
	}

}
