/*
 * Contract for the get servers: one call takes a request that names a table and returns that
 * table's rows. The throws list also covers database, decryption, decompression and XML failures.
 */
package com.cg.brevir.server.netdoserver;

import com.cg.brevir.server.netdoserver.get.obj.GetRequest;
import com.cg.brevir.server.netdoserver.get.obj.GetResponse;

import java.io.IOException;
import java.sql.SQLException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.compress.compressors.CompressorException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.xml.sax.SAXException;

/**
 * Answers a get request with the rows it asks for.
 */
public interface IGetNetDoServer {
    GetResponse invoke(GetRequest input) throws SQLException, IOException, InvalidCipherTextException, CompressorException, ParserConfigurationException, SAXException;
}
