/*
 * STAND-IN FOR THE CLUSTER MANAGER, for development and tests only. It is not the cluster manager.
 * The real cluster manager is a server that watches the database servers and commands other
 * machines (routers, replicators); this program only speaks the router side of the gateway
 * protocol that RouterGatewayClient expects, so that a router can be run and driven by hand.
 *
 * It listens where conf/dataservices.properties puts the first manager of the first service of
 * the cluster map (127.0.0.1:11999 by default). For each router that connects it reads the
 * router id, answers with its own address as the manager list, then sends the cluster map read
 * from stubs/clustermap.properties.
 * It then sends a status command (s) to every router every few seconds to keep the links alive,
 * and sends each command typed on standard input to every connected router, printing the reply.
 *
 * Input line: <code> [key=value ...]   (words are separated by blanks; values cannot hold blanks)
 *   key=value        a plain argument
 *   key=@ds          a nested set holding the properties of data source ds from the cluster map
 *   key.sub=value    sets sub in the nested set key given earlier on the line; when there is no
 *                    such set, key.sub is a plain argument (as notification.* keys are)
 *   The c command always carries the cluster map, read again from the file.
 *   Lines that are empty or start with # are skipped; exit stops the stand-in. At the end of the
 *   input it goes on serving the routers until it is killed.
 *
 * System properties: dataservices.properties (default conf/dataservices.properties),
 * standin.clustermap (default stubs/clustermap.properties), standin.keepAliveMs (default 5000).
 */

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayConstants;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInManager
{
    static String      clusterMapFile = System.getProperty("standin.clustermap",
                                              "stubs/clustermap.properties");
    static long        keepAliveMs    = Long.getLong("standin.keepAliveMs", 5000);
    static List<Link>  links          = new CopyOnWriteArrayList<Link>();
    static PrintWriter console        = new PrintWriter(System.out);
    static String      managerAddress = null;

    /**
     * One connected router.
     */
    static class Link
    {
        Socket         socket;
        BufferedReader in;
        PrintWriter    out;
        String         routerId;

        Link(Socket socket) throws IOException
        {
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream());
        }

        /**
         * Reads the router id, sends the manager list, then the cluster map.
         */
        synchronized void handshake() throws IOException
        {
            routerId = TungstenProperties.createFromStream(in).getString("router.id");
            TungstenProperties answer = new TungstenProperties();
            answer.setString("managers", managerAddress);
            answer.send(out);
            clusterMap().send(out);
        }

        /**
         * Sends one command with its arguments and returns the router's reply block.
         */
        synchronized TungstenProperties command(char code, TungstenProperties args)
                throws IOException
        {
            out.print(code);
            args.send(out);
            return TungstenProperties.createFromStream(in);
        }

        void close()
        {
            links.remove(this);
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    public static void main(String[] argv) throws Exception
    {
        Properties services = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("dataservices.properties",
                "conf/dataservices.properties")))
        {
            services.load(in);
        }
        String[] hostPort = services.getProperty(clusterMap().keyNames().iterator().next())
                .split(",")[0].trim().split(":");
        String host = hostPort[0];
        int port = hostPort.length > 1 ? Integer.parseInt(hostPort[1])
                : RouterGatewayConstants.DEFAULT_MANAGER_PORT;
        managerAddress = host + ":" + port;
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        say("Stand-in manager (not the real cluster manager) listening on " + managerAddress
                + ", cluster map " + clusterMapFile);

        Thread acceptor = new Thread("accept")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        connect(server.accept());
                    }
                    catch (IOException e)
                    {
                        say("Accept failed: " + e);
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();

        Thread keepAlive = new Thread("keep-alive")
        {
            public void run()
            {
                while (true)
                {
                    try
                    {
                        Thread.sleep(keepAliveMs);
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                    for (Link link : links)
                    {
                        try
                        {
                            link.command(RouterGatewayConstants.COMMAND_STATUS,
                                    new TungstenProperties());
                        }
                        catch (IOException e)
                        {
                            say("Lost router " + link.routerId + ": " + e);
                            link.close();
                        }
                    }
                }
            }
        };
        keepAlive.setDaemon(true);
        keepAlive.start();

        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null)
        {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.equals("exit"))
                System.exit(0);
            try
            {
                run(line);
            }
            catch (Exception e)
            {
                say("Error: " + e);
            }
        }
        // End of input: keep serving the routers until killed.
        acceptor.join();
    }

    /**
     * Handshakes with a newly connected router and adds it to the links.
     */
    static void connect(Socket socket)
    {
        try
        {
            Link link = new Link(socket);
            link.handshake();
            links.add(link);
            say("Router " + link.routerId + " connected from "
                    + socket.getRemoteSocketAddress());
        }
        catch (IOException e)
        {
            say("Handshake failed with " + socket.getRemoteSocketAddress() + ": " + e);
            try
            {
                socket.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Parses one input line and sends the command to every connected router.
     */
    static void run(String line) throws IOException
    {
        String[] words = line.split("\\s+");
        if (words[0].length() != 1)
            throw new IllegalArgumentException("the command must be one character: " + words[0]);
        char code = words[0].charAt(0);
        TungstenProperties map = clusterMap();
        TungstenProperties args = new TungstenProperties();
        if (code == RouterGatewayConstants.COMMAND_CONFIGURE)
            args.putAll(map);
        for (int i = 1; i < words.length; i++)
        {
            int eq = words[i].indexOf('=');
            if (eq <= 0)
                throw new IllegalArgumentException("not key=value: " + words[i]);
            String key = words[i].substring(0, eq);
            String value = words[i].substring(eq + 1);
            int dot = key.indexOf('.');
            Object nested = dot > 0 ? args.getObject(key.substring(0, dot)) : null;
            if (value.startsWith("@"))
                args.setObject(key, dataSource(map, value.substring(1)));
            else if (nested instanceof TungstenProperties)
                ((TungstenProperties) nested).setString(key.substring(dot + 1), value);
            else
                args.setString(key, value);
        }
        if (links.isEmpty())
            say("No router connected");
        for (Link link : links)
        {
            TungstenProperties reply;
            try
            {
                reply = link.command(code, args);
            }
            catch (IOException e)
            {
                say("Lost router " + link.routerId + ": " + e);
                link.close();
                continue;
            }
            say("Router " + link.routerId + " replied to "
                    + RouterGatewayConstants.commandToText(code) + ":");
            synchronized (console)
            {
                reply.send(console);
            }
            if (code == RouterGatewayConstants.COMMAND_QUIT)
                link.close();
        }
    }

    /**
     * Returns a copy of the properties of a data source of the cluster map.
     */
    static TungstenProperties dataSource(TungstenProperties map, String name)
    {
        for (String service : map.keyNames())
        {
            Object ds = ((TungstenProperties) map.getObject(service)).getObject(name);
            if (ds instanceof TungstenProperties)
            {
                TungstenProperties copy = new TungstenProperties();
                copy.putAll((TungstenProperties) ds);
                return copy;
            }
        }
        throw new IllegalArgumentException("no data source " + name + " in " + clusterMapFile);
    }

    /**
     * Reads the cluster map file (lines service.dataSource.key=value) into the wire form: each
     * service nested under its name, each data source nested under its name in the service.
     */
    static TungstenProperties clusterMap() throws IOException
    {
        TungstenProperties file = new TungstenProperties();
        try (InputStream in = new FileInputStream(clusterMapFile))
        {
            file.load(in);
        }
        TungstenProperties map = new TungstenProperties();
        for (String key : file.keyNames())
        {
            String[] parts = key.split("\\.", 3);
            if (parts.length < 3)
                throw new IOException("not service.dataSource.key: " + key);
            TungstenProperties service = (TungstenProperties) map.getObject(parts[0]);
            if (service == null)
            {
                service = new TungstenProperties();
                map.setObject(parts[0], service);
            }
            TungstenProperties ds = (TungstenProperties) service.getObject(parts[1]);
            if (ds == null)
            {
                ds = new TungstenProperties();
                service.setObject(parts[1], ds);
            }
            ds.setString(parts[2], file.getString(key));
        }
        return map;
    }

    static void say(String text)
    {
        synchronized (console)
        {
            console.println(text);
            console.flush();
        }
    }
}
