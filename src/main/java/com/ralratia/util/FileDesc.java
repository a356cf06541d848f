/*
 * Plain holder for one downloadable file's name, URL, version, checksum and length.
 */
package com.ralratia.util;

class FileDesc
{
	String fileName;
	String url;
	VersionDef version;
	String	md5;
	long len;
	
	public FileDesc()
	{
	}
}
