/*
 * Collects requests from several key objects, sends them to the service as one dispatch call and
 * hands each answer back on request. Callers queue entries with putClass under distinct user-set
 * ids, call start once to send and split the answer, then call pullClass for each id. clear
 * empties the queue for reuse. Entries keep their queue order, and the i-th answer block belongs
 * to the i-th entry.
 */
package CTOS;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CtKMS2MultipleCMD extends CtKMS2Object {
    private class CMD_Info {
        int usersetId;
        int functionId;
        int expectOutLen;
        byte[] dispatchInput;
        byte[] dispatchOutput;
    }

    private static final String TAG = "CtKMS2MultipleCMD";

    private int block_size = 0;
    private int return_block_size = 0;
    private ArrayList<CMD_Info> cmd_list = new ArrayList<CMD_Info>();

    //----- KMS 2.0 function -----//
    public void putClass(CtKMS2Object_MultipleCMD multipleCMD, int userset_id) throws CtKMS2Exception {
        // The entry count is sent as a 2-byte field, which caps the queue at 65535 commands.
        if (cmd_list.size() >= 65535)
            throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);

        // Reject a user-set id that is already queued
        for (CMD_Info temp : cmd_list) {
            if (userset_id == temp.usersetId)
                throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
        }

        CMD_Info cmd_info = new CMD_Info();
        cmd_info.usersetId = userset_id;
        // The function id is the first two bytes of the queued request; pullClass passes it to the
        // target's parser.
        cmd_info.functionId = Sub_lib.byteArraytoShort16(multipleCMD.getMultipleCMD_Input(), 0);

        cmd_info.dispatchInput = multipleCMD.getMultipleCMD_Input();
        
        cmd_info.expectOutLen = multipleCMD.getExpectOutLen();

        cmd_info.dispatchOutput = new byte[0];
        
        cmd_list.add(cmd_info);
    }

    public void start() throws CtKMS2Exception {
    	// The request is a 2-byte ID_MultipleCMD and a 2-byte count, then each queued request.
    	// Example: two 6-byte key-info requests give 16 bytes and an answer buffer of 2 + 2×(2 +
    	// 128) = 262 bytes.
    	int buffSize = 4;
    	// The answer holds the count of answered commands, then a 2-byte length before each answer.
    	int expectOutLen = 2;
    	byte[] baOutBuff = new byte[0];
    	int offset = 0;
        int rtn = 0;
        
        for (CMD_Info temp : cmd_list) {
        	buffSize += temp.dispatchInput.length;
        	expectOutLen += 2 + temp.expectOutLen;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(buffSize);
        byteBuffer.put(Sub_lib.int32toUshortByteArray(ID_MultipleCMD));
        byteBuffer.put(Sub_lib.int32toUshortByteArray(cmd_list.size()));
        
        for (CMD_Info temp : cmd_list) {
            byteBuffer.put(temp.dispatchInput);
        }
        
        // The service is called directly, so the blocks answered before a failing command are kept.
        baOutBuff = new byte[expectOutLen];
        rtn = CtKMS2Exception.GETIKMS2API_FAIL;
        try{
            rtn = getIKMS2API().dispatch(byteBuffer.array(), baOutBuff, new int[1]);
        }catch(Exception e){
            Log.e(TAG, e.toString());
        }
        
        // If the call failed before writing, the count is read from the zero-filled buffer, so no
        // blocks are taken.
        return_block_size = Sub_lib.byteArraytoShort16(baOutBuff, offset);
        offset += 2;

        // Each returned block is a length-prefixed output for the queued command at the same position
        for (int i = 0; i < return_block_size; i += 1) {
            int tempLen = Sub_lib.byteArraytoShort16(baOutBuff, offset);
            offset += 2;
            cmd_list.get(i).dispatchOutput = Arrays.copyOfRange(baOutBuff, offset, offset + tempLen);
            offset += tempLen;
        }

        
        // The exception carries the user-set id of the entry at return_block_size, the first one
        // left without an answer block.
        if(rtn != 0)
        	throw new CtKMS2Exception(rtn,cmd_list.get(return_block_size).usersetId); 

    }

    public void pullClass(CtKMS2Object_MultipleCMD target, int userset_id) throws CtKMS2Exception {
        // Only commands that returned a block are searched; an unknown or unanswered id gives
        // MULTIPLECMD_ID_ERROR.
        for (int i = 0 ; i<return_block_size ; i++) {
            if(cmd_list.get(i).usersetId == userset_id){
                target.parseMultipleCMDOutput(cmd_list.get(i).dispatchOutput, cmd_list.get(i).functionId);
                return;
            }
        }
        throw new CtKMS2Exception(CtKMS2Exception.MULTIPLECMD_ID_ERROR);
    }

    /**
     * Also resets the answer count, so pullClass fails for every id until start runs again.
     */
    public void clear() {
        block_size = 0;
        return_block_size = 0;
        cmd_list.clear();
    }
}
