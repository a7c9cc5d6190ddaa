package host;

import com.adventnet.mspdesk.task.UsageNotificationTask;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.reports.action.BillingReportAction;
import com.adventnet.servicedesk.reports.form.BillingReportForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.servicedesk.mvc.ActionForward;
import com.manageengine.servicedesk.mvc.ActionMapping;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.h2.tools.RunScript;

/**
 * Stand-in for the host program that loads this code (its web framework and task engine are not
 * served): opens the database, runs the SQL scripts named on the command line, serves
 * /BillingReport.do on http.port and runs the usage notification task every task.usage.seconds.
 */
public final class Start {

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        // Kept open while the host runs, so the database stays open between queries.
        Connection connection = DataAccess.getConnection();
        for (String script : args) {
            if (!script.isBlank()) {
                try (Reader reader = new FileReader(script)) {
                    RunScript.execute(connection, reader);
                }
            }
        }
        Server server = serve(Integer.parseInt(ServiceDeskUtil.getSetting("http.port")));
        long period = Long.parseLong(ServiceDeskUtil.getSetting("task.usage.seconds"));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                new UsageNotificationTask().executeTask(new TaskContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, period, period, TimeUnit.SECONDS);
        server.join();
    }

    /**
     * Starts the web server with the Billing tab's action on the port (0: any free port).
     */
    public static Server serve(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(BillingReportServlet.class, "/BillingReport.do");
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Plays the web framework: fills the form from the request, runs the action as the signed-in
     * user login.userid, and answers in plain text with the forward, the request attributes and the
     * form's properties.
     */
    public static class BillingReportServlet extends HttpServlet {

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            MDHThreadLocal.setUserId(Long.valueOf(ServiceDeskUtil.getSetting("login.userid")));
            try {
                BillingReportForm form = new BillingReportForm();
                Method[] methods = BillingReportForm.class.getMethods();
                Arrays.sort(methods, Comparator.comparing(Method::getName));
                for (Method method : methods) {
                    String value = request.getParameter(property(method, "set"));
                    if (value != null && method.getParameterCount() == 1) {
                        Class<?> type = method.getParameterTypes()[0];
                        method.invoke(form, type == boolean.class ? Boolean.valueOf(value) : type == Long.class ? Long.valueOf(value) : type == double.class ? Double.valueOf(value) : value);
                    }
                }
                ActionForward forward = new BillingReportAction().execute(new ActionMapping("billingreportlist", "AuthError"), form, request, response);
                StringBuilder answer = new StringBuilder("forward: ").append(forward.getName()).append('\n');
                for (String name : Collections.list(request.getAttributeNames())) {
                    Object value = request.getAttribute(name);
                    answer.append(name).append(": ").append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value).append('\n');
                }
                for (Method method : methods) {
                    if (method.getParameterCount() == 0 && !method.getName().equals("getClass") && !property(method, "get").isEmpty()) {
                        answer.append("form.").append(property(method, "get")).append(": ").append(method.invoke(form)).append('\n');
                    }
                }
                response.setContentType("text/plain; charset=UTF-8");
                response.getWriter().write(answer.toString());
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }

        /**
         * The property that a method named prefix + Property stands for, or "".
         */
        private static String property(Method method, String prefix) {
            String name = method.getName();
            return name.startsWith(prefix) && name.length() > prefix.length() ? Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1) : "";
        }
    }
}
