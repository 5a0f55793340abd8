package com.torbeto.mobile.ezuc.bean;

import java.io.File;

public class FaxTransferInfo {
	private File file; // the fax to be sent
	private String encodingType; // what type of encoding was used
	private String phoneNumber; // who to transmit the fax with
	
	/**
	 * Parameter order is file, number, encoding, unlike the field order; swapping the two Strings
	 * still compiles.
	 */
	public FaxTransferInfo(File pFile, String pNumber, String pEncodingType){
		this.file = pFile;
		this.phoneNumber = pNumber;
		this.encodingType = pEncodingType;
	}
	
	public File getFile(){
		return this.file;
	}
	
	public String getEncodingType(){
		return this.encodingType;
	}
	
	public String getPhoneNumber(){
		return this.phoneNumber;
	}
	
	public void setFile(File pFile){
		this.file = pFile;
	}
	
	public void setEncodingType(String pEncodingType){
		this.encodingType = pEncodingType;
	}
	
	public void setPhoneNumber(String pNumber){
		this.phoneNumber = pNumber;
	}
}
