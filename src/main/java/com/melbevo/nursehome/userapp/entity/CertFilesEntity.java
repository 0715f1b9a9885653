/*
 * Serializable bean for one certificate record: its object id, name, file, integer type and audit
 * status, and a refusal reason. Each is read and written through a getter and setter with no
 * checks or conversion.
 */
package com.melbevo.nursehome.userapp.entity;

import java.io.Serializable;

public class CertFilesEntity implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
	 * field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	int auditStatus;
	String certName;
	String refuseReason;
	String certFile;
	int certType;
	String objectId;
	
	
	public String getObjectId()
	{
		return objectId;
	}

	public void setObjectId(String objectId)
	{
		this.objectId = objectId;
	}

	public int getAuditStatus()
	{
		return auditStatus;
	}

	public void setAuditStatus(int auditStatus)
	{
		this.auditStatus = auditStatus;
	}

	public String getCertName()
	{
		return certName;
	}

	public void setCertName(String certName)
	{
		this.certName = certName;
	}

	public int getCertType()
	{
		return certType;
	}

	public void setCertType(int certType)
	{
		this.certType = certType;
	}

	public String getRefuseReason()
	{
		return refuseReason;
	}

	public void setRefuseReason(String refuseReason)
	{
		this.refuseReason = refuseReason;
	}

	public String getCertFile()
	{
		return certFile;
	}

	public void setCertFile(String certFile)
	{
		this.certFile = certFile;
	}
}
