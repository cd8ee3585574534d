/*
 * Keeps one TCP connection to a server on a background thread, reading it line by line and writing
 * queued request strings to it. run loops until interrupted: while isWait is false it connects if
 * needed, then reads one line through socketThreadStart. A connect failure, the end of the stream
 * or a read error sets isWait, which stops connecting until connectCheckSendPacket clears it. Each
 * received line goes to makeMessage, which either takes a key from an "IoTServer" line or decodes
 * the line, checks it for an OK response, sends the next queued request and passes the text to the
 * registered CallBack. Failures close the progress dialog and show an alert through
 * netErrorDialog.
 */
package com.belsatia.smartcolu_en.Network;

import android.content.res.Resources;
import android.util.Log;

import com.belsatia.smartcolu_en.Common.AppPreferences;
import com.belsatia.smartcolu_en.Common.BaseUtils;
import com.belsatia.smartcolu_en.MainActivity;
import com.belsatia.smartcolu_en.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Runs as its own Thread, and Thread.start may be called only once per object, so isStartFlg makes
 * connectCheckSendPacket call start on the first request and clear isWait on later ones.
 */
public class SocketManager extends Thread {

    public static SocketManager mManager = null;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static SocketManager getInstance()
    {
        if (mManager == null)
        {
            mManager = new SocketManager();
        }
        return mManager;
    }

    /**
     * These int values equal the ordinals of MessageType, which makeMessage passes as the first
     * argument of CallBack.onCallBack.
     */
    public static class MessageTypeClass{
        public static final int SIMSOCK_CONNECTED = 0;
        public static final int SIMSOCK_DATA = 1;
        public static final int SIMSOCK_DISCONNECTED = 2;
    }
    public enum MessageType {
        SIMSOCK_CONNECTED,
        SIMSOCK_DATA,
        SIMSOCK_DISCONNECTED
    };

    /**
     * volatile because the run thread, each sendString thread and callers of disconnect all read
     * or replace it.
     */
    private volatile Socket mSocket;
    // One reader per socket, so lines that it has already buffered are read in turn.
    private BufferedReader mBuffRecv;

    private String mAddr;
    private int mPort;
    private volatile boolean mConnected = false;

    private CallBack mHandler;

    /**
     * 60000 ms, used only as the connect timeout; reads have no timeout and block until a line
     * arrives.
     */
    final int TIME_OUT = 1000 * 60;

    /**
     * Must run before the thread starts, as connect uses mAddr and mPort; it also drops any
     * registered handler.
     */
    public void Init(String addr, int port)
    {
        this.mAddr = addr;
        this.mPort = port;

        mHandler = null;
    }

    public void setResponseHandler(CallBack handler)
    {
        mHandler = handler;
    }

    public void removeResponseHandler()
    {
        mHandler = null;
    }

    public SocketManager() {}

    /**
     * Receives the MessageType ordinal and the decoded text, on the thread that called
     * makeMessage, which for data is the socket thread.
     */
    public interface CallBack
    {
        public void onCallBack(int what, String obj);
    }

    private void makeMessage(MessageType what, Object obj)
    {
        Log.d("netdbg","makeMessage what = "+what.toString());
        // A null or empty payload returns at once, so the CONNECTED and DISCONNECTED messages,
        // sent with "", reach no handler.
        if(obj != null && !obj.toString().isEmpty()){

            String _objstr = obj.toString();

            // A line with "IoTServer" is split on spaces and its third token becomes the key, for
            // example "IoTServer x abc" gives "abc"; fewer than three tokens leave the key as it
            // was, and such a line never reaches the handler.
            if (_objstr.contains("IoTServer")) {
                String[] _arraystr = _objstr.split(" ");
                if(_arraystr.length >= 3 )  Packet.setEncryptKey(_arraystr[2]);
            }
            else {
                // A null result counts as a decode failure, so nothing is forwarded.
                _objstr = Packet.decodeScrambling(_objstr);

                if(_objstr == null){
                    BaseUtils.closeProgressDialog();
                    netErrorDialog(ErrorType.DECODE_ERROR, "");
                    return;
                }

                Log.d("netdbg","makeMessage obj decode str = "+_objstr);

                // Every OK response sends the next queued request, so requests go out one per
                // answer.
                if (_objstr.contains(Packet.RESPONSE_LOGIN_OK) || _objstr.contains(Packet.RESPONSE_OK)) {
                    sendStringcheck();
                    if (_objstr.contains(Packet.RESPONSE_LOGIN_OK)) {
                        int _size = Packet.mResponseCheck.size();
                        // Walks mResponseCheck from the last index down to 0, acting on each entry
                        // that passes responseNoCheck and whose request body is SITELOGIN.
                        for (int i = _size; i != 0; i--) {
                            int _idx = i - 1;
                            if (Packet.responseNoCheck(_objstr, _idx) && (Packet.mResponseCheck.get(_idx).requestPacketBody).equals(Packet.SITELOGIN)) {
                                Packet.requestRemove();
                                IotServerUtils.getInstance().fireServerInfoData(_objstr);
                            }
                        }
                    }
                }
                else{
                    // Any decoded text without an OK response is shown in the alert and never
                    // reaches the handler.
                    BaseUtils.closeProgressDialog();
                    netErrorDialog(ErrorType.RESPONSE_ERROR, _objstr);
                    return;
                }

                if (mHandler != null)
                    mHandler.onCallBack(what.ordinal(), _objstr);

                //현재 응답번호가 같으면 ProgressDialog를 제거함 !
                if (_objstr.contains(String.valueOf(Packet.nowPacketRequestNo()+ 100))) {
                    // With request number 7 this looks for "107" anywhere in the text, as a plain
                    // substring match.
                    BaseUtils.closeProgressDialog();
                }
            }
        }
    }

    /**
     * While isWait is true the loop neither connects nor reads.
     */
    public void run()
    {
        while (!Thread.interrupted())
        {
            if (isWait == false) {
                if (mConnected == false) {
                    mConnected = connect(mAddr, mPort);
                }

                if(mConnected) {
                    //메소드 특성상 리턴값이 없다면 블럭 걸림(값이 올때까지 무한대기)
                    socketThreadStart();
                }
            }
        }
    }

    /**
     * Each attempt makes a new Socket and clears mBuffRecv, so the next read builds its reader on
     * the new stream. Any IOException, including a failed name lookup or the 60 s timeout, closes
     * the dialog, shows CONNECT_ERROR and sets isWait.
     */
    private boolean connect(String addr, int port)
    {
        try
        {
            InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(addr), port);

            mSocket = new Socket();
            mBuffRecv = null;
            mSocket.connect(sockaddr, TIME_OUT);

            makeMessage(MessageType.SIMSOCK_CONNECTED, "");
            return true;
        }
        catch (IOException e)
        {
            System.out.println(e);

            e.printStackTrace();

            //ProgressDialog를 제거함 !
            BaseUtils.closeProgressDialog();
            netErrorDialog(ErrorType.CONNECT_ERROR, "");
            isWait = true;

            return false;
        }
    }

    /**
     * mConnected goes false first, so the next pass of run reconnects unless isWait is also set;
     * mBuffRecv is only cleared by the next connect.
     */
    public void disconnect()
    {
        mConnected = false;

        try
        {
            if (mSocket != null)
                mSocket.close();

            mSocket = null;
        }
        catch (Exception ignore)
        {
            ignore.printStackTrace();
        }

        makeMessage(MessageType.SIMSOCK_DISCONNECTED, "");
    }

    /**
     * Setting isWait after disconnect keeps the loop from reconnecting.
     */
    public void appExit(){
        disconnect();
        isWait = true;
    }

    /**
     * Makes one blocking readLine per call; run calls it again for each line.
     */
    public void socketThreadStart()
    {
        String aLine = null;
        BufferedReader buffRecv = null;
        try {

            // Read once, as another thread may close and drop the socket meanwhile.
            Socket _socket = mSocket;
            if (_socket != null && mBuffRecv == null)
                mBuffRecv = new BufferedReader(new InputStreamReader(_socket.getInputStream()), 8192);
            buffRecv = mBuffRecv;

            if (buffRecv != null)
                aLine = buffRecv.readLine();

            // A null line means the server closed the stream.
            if (aLine == null) {
                disconnect();
                isWait = true;
            }

            else
            {
                if(aLine.contains("\n"))
                    Log.d("netdbg","\\n is Ok");
                else
                    Log.d("netdbg","\\n is Fail");

                makeMessage(MessageType.SIMSOCK_DATA, aLine);

                // makeMessage runs first, so a key taken from an IoTServer line is set before the
                // first queued request after a connect is encoded; connectCheckSendPacket resets
                // this flag.
                if(!mFirstPacketCheckflg) {
                    sendStringcheck();
                    mFirstPacketCheckflg = true;
                }
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A failed read ends the line, as the end of the stream does.
            disconnect();
            isWait = true;
        }
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    /**
     * When not connected and MainActivity.mLoginFlg is set, a SITELOGIN request is put at the head
     * of both queues, so after reconnecting the login goes out before anything else. When
     * connected, the next queued request is sent directly.
     */
    public void connectCheckSendPacket(){
        BaseUtils.showProgressDialog();
        if(!isConnected()) {
            if (MainActivity.mLoginFlg) {
                Packet.mPacketRequestList.add(0,String.format(Packet.SITELOGIN, Packet.packetRequestPlus(),
                        AppPreferences.getInstance().getMainBuildingName(),
                        AppPreferences.getInstance().getMyPhoneNumber()));
                Packet.mResponseCheck.add(0,new Packet.ResponseCheck(Packet.nowPacketRequestNo(),Packet.SITELOGIN,-1));
            }

            mFirstPacketCheckflg = false;
            if(!isStartFlg) {
                start();
                isStartFlg = true;
            }
            else{
                if(isWait) isWait = false;
            }
        }
        else{
            mFirstPacketCheckflg = true;
            sendStringcheck();
        }
    }

    private boolean mFirstPacketCheckflg = false;
    boolean isStartFlg = false;
    /**
     * volatile because the UI thread sets it while the loop reads it.
     */
    volatile boolean isWait = false;

    /**
     * Sends only the head of the queue and removes it only after it encodes; an empty queue does
     * nothing, and a null encoding shows ENCODE_ERROR instead of sending.
     */
    public void sendStringcheck(){
        int _size = Packet.mPacketRequestList.size();
        if(_size > 0) {
            String _encodestr = Packet.encodeScrambling(Packet.mPacketRequestList.get(0));
            if(_encodestr != null) {
                if(Packet.mPacketRequestList.size()>0)
                    Packet.mPacketRequestList.remove(0);
                else
                    Log.d("netdbg", "sendStringcheck RequestList Remove Error!!!");
                sendString(_encodestr);
            }
            else{
                netErrorDialog(ErrorType.ENCODE_ERROR, "");
            }
        }
    }

    /**
     * Each call starts a new thread that writes one line and flushes it. The socket is read once
     * into a local so a concurrent disconnect cannot null it between the check and the write.
     * PrintWriter does not throw on println, so the catch covers getOutputStream.
     */
    public void sendString(final String str)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                PrintWriter buffSend = null;
                Socket _socket = mSocket;
                try
                {
                    if (_socket != null)
                        buffSend = new PrintWriter(_socket.getOutputStream());
                    else {
                        Log.d("netdbg","sendString is mSocket is Null!!! ");
                        return;
                    }

                    buffSend.println(str);

                    buffSend.flush();

                    Log.d("netdbg","sendString = "+str);
                    Log.d("netdbg","sendString decode = "+Packet.decodeScrambling(str));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    public enum ErrorType {
        RESPONSE_ERROR,
        ENCODE_ERROR,
        DECODE_ERROR,
        CONNECT_ERROR;
    }

    /**
     * RESPONSE_ERROR puts str into the description text. CONNECT_ERROR also disconnects. Every
     * type then ends in Packet.requestDataRemove.
     */
    public void netErrorDialog(final ErrorType type, String str){
        final Resources _res = BaseUtils.mActivity.getResources();

        switch (type){
            case RESPONSE_ERROR:          // 값은 맞게 Request 됐는데 IoT에서 Response를 Ok를 리턴하지 못했음
                BaseUtils.showAlertDialog(_res.getString(R.string.net_error_title), String.format(_res.getString(R.string.net_error_desc),str), _res.getString(R.string.xml_ok));
                break;
            case ENCODE_ERROR:          // 값은 맞지만 Encode를 하지 못해 실패함
                BaseUtils.showAlertDialog(_res.getString(R.string.net_error_title),_res.getString(R.string.net_error_encode), _res.getString(R.string.xml_ok));
                break;
            case DECODE_ERROR:          // 값은 맞지만 Decode를 하지 못해 실패함
                BaseUtils.showAlertDialog(_res.getString(R.string.net_error_title),_res.getString(R.string.net_error_decode), _res.getString(R.string.xml_ok));
                break;
            case CONNECT_ERROR:          // 연결 실패
                BaseUtils.showAlertDialog(_res.getString(R.string.net_error_title),_res.getString(R.string.net_error_connect), _res.getString(R.string.xml_ok));
                disconnect();
                break;
        }
        Packet.requestDataRemove();
    }
}
