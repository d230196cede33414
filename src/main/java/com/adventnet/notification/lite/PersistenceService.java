/*
 * Writes one object to a file with Java serialization and reads it back. store first serializes
 * fully into a byte array and then writes it through the file's channel. load reads a single
 * object and can delete the file afterwards, which is how each batch is consumed once. Everything
 * stored, including every element of a list, must be Serializable.
 */
package com.adventnet.notification.lite;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class PersistenceService {
    public static void store(String fileName, Object object) throws Exception{
        byte [] data  = serialize(object);
        
        FileOutputStream fos = new FileOutputStream(fileName);
    	FileChannel fc = fos.getChannel();

    	ByteBuffer bb = ByteBuffer.wrap(data);
    	
    	try {
    	    fc.write( bb );
    	} finally {
    	    fc.close();
    	    fos.close();
    	}
    	data = null;
    }
    
    private static byte[] serialize(Object obj) throws Exception{
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(obj);
        byte[] data = baos.toByteArray();
        
        oos.close();
        return data;
    }

    public static Object load(String fileName, boolean delete) throws Exception{
        BufferedInputStream fis = new BufferedInputStream(new FileInputStream (fileName));
        Object obj;
        try {
            ObjectInputStream ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } finally {
            fis.close();
        }
        
        // The file is removed only after the stream is closed and readObject succeeded, so a
        // failed read leaves it on disk.
        if(delete)
        {
            delete(fileName);
        }
        
        return obj;
    }
    
    public static void delete(String fileName) throws Exception{
        File file = new File(fileName);
        file.delete();
    }
}
