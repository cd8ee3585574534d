/*
 * Stand-in for the IoT server that the app reaches as server.example:1070 (Common/Define). It is
 * not the real server: it serves the sites of stubs/iotserver.txt on this machine's loopback, over
 * the app's line protocol, so that the app's own network code runs in the tests.
 */
package iotserver;

import com.belsatia.smartcolu_en.Network.Packet;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class IotServer {

    public static final int PORT = 1070;

    // 2000-01-01 00:00 Japan time, the start of the server's time in seconds
    static final long JTTIME_START_MS = 946684800000L - 32400000L;

    static class Sensor {
        String mRouter, mDevice, mBattery, mState;
        long mFireAgeMin, mActiveAgeMin;
    }

    /** What one connection has logged in to. */
    static class Line {
        List<FireServer> mSite;
        FireServer mCurrent;
    }

    static class FireServer {
        String mSerial, mSim;
        Map<String, String> mConfig = new ConcurrentHashMap<>();
        Map<String, Sensor> mSensors = new LinkedHashMap<>();
    }

    final Map<String, List<FireServer>> mSites = new LinkedHashMap<>();
    final List<Socket> mClients = new ArrayList<>();
    ServerSocket mServerSocket;
    Thread mAcceptThread;

    public IotServer(File data) throws IOException {
        List<FireServer> _fires = null;
        FireServer _fire = null;
        int _devices = 0, _phones = 0;
        for (String _line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            String[] _word = _line.trim().split("\\s+");
            if (_word[0].isEmpty() || _word[0].startsWith("#")) continue;
            switch (_word[0]) {
                case "site":
                    _fires = new ArrayList<>();
                    mSites.put(_word[1], _fires);
                    break;
                case "fire":
                    _fire = new FireServer();
                    _fire.mSerial = _word[1];
                    _fire.mSim = _word[2];
                    _fires.add(_fire);
                    _devices = 0;
                    _phones = 0;
                    break;
                case "sensor":
                    Sensor _sensor = new Sensor();
                    boolean _wireless = _word[1].equals("-");
                    _sensor.mRouter = _wireless ? "0" : _word[1];
                    _sensor.mDevice = _word[2];
                    _sensor.mBattery = _word[4];
                    _sensor.mState = _word[5];
                    _sensor.mFireAgeMin = Long.parseLong(_word[6]);
                    _sensor.mActiveAgeMin = Long.parseLong(_word[7]);
                    _fire.mSensors.put(_sensor.mRouter + " " + _sensor.mDevice, _sensor);
                    String _name = "\"" + _word[3] + "\"";
                    _fire.mConfig.put(Packet.CONFIG_DEVICE_MAIN + _devices++,
                            _wireless ? _word[2] + " " + _name : _word[1] + " " + _word[2] + " " + _name);
                    break;
                case "phone":
                    _fire.mConfig.put(Packet.CONFIG_PHONE_MAIN + _phones++, _word[1] + " \"" + _word[2] + "\"");
                    break;
            }
        }
    }

    public void start() throws IOException {
        mServerSocket = new ServerSocket();
        mServerSocket.setReuseAddress(true);
        mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket _socket = mServerSocket.accept();
                        synchronized (mClients) {
                            mClients.add(_socket);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(_socket);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        mAcceptThread.start();
    }

    /** Returns once the port is free: a socket closed while blocked in accept lets go of it only when accept returns. */
    public void stop() throws IOException, InterruptedException {
        mServerSocket.close();
        mAcceptThread.join();
        synchronized (mClients) {
            for (Socket _socket : mClients) _socket.close();
        }
    }

    public boolean hasClients() {
        synchronized (mClients) {
            return !mClients.isEmpty();
        }
    }

    void serve(Socket socket) {
        String _key = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Line _login = new Line();
        try {
            OutputStream _out = socket.getOutputStream();
            BufferedReader _in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            _out.write(("IoTServer 1.0 " + _key + "\n").getBytes(StandardCharsets.ISO_8859_1));
            _out.flush();
            String _line;
            while ((_line = _in.readLine()) != null) {
                String _scrambled = new String(Base64.getDecoder().decode(_line.trim()), StandardCharsets.ISO_8859_1);
                String _reply = reply(Packet.Scrambling(_scrambled, _key, Packet.SCRAMBLING_KIND_DECODE), _login);
                String _encoded = Base64.getEncoder().encodeToString(
                        Packet.Scrambling(_reply, _key, Packet.SCRAMBLING_KIND_ENCODE).getBytes(StandardCharsets.ISO_8859_1));
                _out.write((_encoded + "\n").getBytes(StandardCharsets.ISO_8859_1));
                _out.flush();
            }
        } catch (IOException e) {
            // the line was closed
        }
    }

    /**
     * One request "<no> <Command> <args>" gives "<no+100> <word>" and its CRLF-separated data lines.
     * A fire server is reached only after a login to its site on the same connection.
     */
    String reply(String request, Line line) {
        String[] _word = request.trim().split(" ", 3);
        String _args = _word.length > 2 ? _word[2] : "";
        StringBuilder _data = new StringBuilder();
        String _result = "Denied";
        switch (_word[1]) {
            case "SiteSearch":
                String _text = _args.replaceFirst("^\\*", "").toUpperCase();
                for (String _site : mSites.keySet()) {
                    if (_site.toUpperCase().contains(_text)) _data.append("\r\n").append(_site);
                }
                _result = "OK";
                break;
            case "SiteLogin":
                for (Map.Entry<String, List<FireServer>> _site : mSites.entrySet()) {
                    if (_site.getKey().equalsIgnoreCase(_args.split(" ")[0])) {
                        line.mSite = _site.getValue();
                        for (FireServer _fire : _site.getValue()) {
                            _data.append("\r\n").append(_fire.mSerial).append(" ").append(_fire.mSim);
                        }
                        _result = "Accepted";
                    }
                }
                break;
            case "Login":
                if (line.mSite == null) break;
                for (FireServer _fire : line.mSite) {
                    if (_args.equals(_fire.mSerial + " " + _fire.mSim)) {
                        line.mCurrent = _fire;
                        _result = "Accepted";
                    }
                }
                break;
            case "Logout":
                line.mCurrent = null;
                _result = "OK";
                break;
            case "GetIni":
            case "SetIni":
                String[] _config = _args.split(" ", 3);
                if (line.mCurrent == null || _config.length < 2 || !_config[0].equals("Config")) break;
                if (_word[1].equals("SetIni")) {
                    if (_config.length < 3) break;
                    line.mCurrent.mConfig.put(_config[1], _config[2]);
                } else if (line.mCurrent.mConfig.containsKey(_config[1])) {
                    _data.append("\r\n").append(line.mCurrent.mConfig.get(_config[1]));
                }
                _result = "OK";
                break;
            case "GetState":
                String[] _device = _args.split(" ");
                Sensor _sensor = line.mCurrent == null || _device.length < 2 ? null : line.mCurrent.mSensors.get(_device[0] + " " + _device[1]);
                if (_sensor == null) break;
                _data.append("\r\nBATT ").append(_sensor.mBattery)
                        .append("\r\nSTATE ").append(_sensor.mState).append(" ").append(jttime(_sensor.mFireAgeMin))
                        .append("\r\nACTIVE ").append(jttime(_sensor.mActiveAgeMin));
                _result = "OK";
                break;
        }
        return (Integer.parseInt(_word[0]) + 100) + " " + _result + _data;
    }

    static long jttime(long agemin) {
        return (Instant.now().toEpochMilli() - agemin * 60000L - JTTIME_START_MS) / 1000L;
    }
}
