package com.eltatec.casp.desktop.signer;

import com.eltatec.casp.desktop.signer.errors.StorageException;

import java.util.List;

/**
 * This is Casp storage module
 */
@SuppressWarnings("unused")
public interface CaspStorage {

	/**
	 * This is method is responsible to store the data
	 * @param key The unique casp data id
	 * @param data Data to be stored (Encrypted)
	 */
	void storeData(String key, String data) throws StorageException;

	/**
	 * This is method is responsible to load the data
	 * @param key The unique casp data id
	 * @return data Data that was requested
	 */
	String loadData(String key) throws StorageException;

	/**
	 * This is method is responsible to list all stored keys
	 * @return data Keys stored
	 */
	List<String> listKeys() throws StorageException;


	/**
	 * This method is responsible to clear the storage.
	 * @return CaspStatus The status when succeeded or Failed.
	 */
	CaspStatus clearData();
}
