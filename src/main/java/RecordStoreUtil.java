import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecordStoreUtil {

  /**
   * Overwrites record 1, so the store must already hold a record; loadInt adds it when the store
   * is empty.
   */
  public static final void saveInt(RecordStore rs, int value) {
    // convert int to byte[]
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      dos.writeInt(value);
      System.out.println("Write-in \uff2f\uff2b");
    } catch (IOException ex) {
      System.out.println("Exception : Fail to Write");
    }

    // An int is written as 4 bytes, so each record holds exactly 4 bytes.
    byte[] bb = baos.toByteArray();

    // Save data in the Store
    try {
      rs.setRecord(1, bb, 0, bb.length);
      System.out.println(" save data ");
    } catch (RecordStoreException ex) {
      System.out.println("Unable to save data " + ex);
    }

  }

  /**
   * Returns 0 for a null store, a new store or a failed read. A new store is also given a first
   * record holding 0.
   */
  public static final int loadInt(RecordStore rs) {
    byte[] entry;
    if (rs == null) {
      return 0;
    }
    int value = 0;
    try {
      if (rs.getNumRecords() == 0) {
        // create DataOutputStream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        // create byte array from the data
        try {
          dos.writeInt(0);
        } catch (IOException ex) {
          System.out.println("Can't save data " + ex);
        }

        byte[] bb = baos.toByteArray();

        // add byte array to the records
        rs.addRecord(bb, 0, bb.length);
        return 0;
      }

      // Record ids grow by one per added record, so next id minus one is the last record added;
      // with a single record that is 1.
      int id = rs.getNextRecordID();
      // to get the last record added to the RecordStore
      if (id > 0) {
        id--;
      }
      entry = rs.getRecord(id);
      if (entry != null) {
        // data found in the record store
        // create the stream to read in the data
        ByteArrayInputStream is = new ByteArrayInputStream(entry);
        DataInputStream dataIn = new DataInputStream(is);

        // Reads the first 4 bytes written by saveInt.
        value = dataIn.readInt();
      }
      else {
        value = 0;
      }
    } catch (Exception exception) {
      System.out.println("unable to load data " + exception);
    }

    return value;
  }

}
