// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.logging;

/** A logger: lines go to standard error; "{}" in a message takes the next argument, a last Throwable its trace. */
public class Log {
    private final String name;

    public Log(String name) {
        this.name = name;
    }

    private void write(String level, Object message, Object... args) {
        String text = String.valueOf(message);
        Throwable thrown = null;
        int used = 0;
        if (args != null) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            for (int at = text.indexOf("{}"); at >= 0 && used < args.length; at = text.indexOf("{}", from)) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            text = sb.toString();
            for (int i = used; i < args.length; i++) {
                if (args[i] instanceof Throwable && i == args.length - 1) {
                    thrown = (Throwable) args[i];
                } else {
                    text += " " + args[i];
                }
            }
        }
        if (message instanceof Throwable) {
            thrown = (Throwable) message;
        }
        System.err.println("[" + level + "] " + name + ": " + text);
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    public void info(Object message) {
        write("INFO", message);
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void debug(String message, Object... args) {
        write("DEBUG", message, args);
    }

    public void error(Object message) {
        write("ERROR", message);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }
}
