package stub;

/**
 * Error reports sent from the app's dialogs ("Отправить отчет").
 * <ul>
 * <li>POST /api/reports (info, device) - stores a report: {id}.</li>
 * </ul>
 */
public class ReportsApi {

    public static final String REPORTS = "reports";

    public void register(StubServer server) {
        Store store = server.store();
        server.route("POST", "/api/reports", req -> {
            String info = req.param("info");
            if (info == null || info.isEmpty()) {
                return StubServer.Response.error(400, "no info");
            }
            long id = store.insert(REPORTS, Json.obj("info", info, "device", req.param("device", "")));
            return Json.obj("id", id);
        });
    }
}
