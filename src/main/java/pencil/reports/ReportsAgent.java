/*
 * Loads a child's report history and single-day report results from the reports service on
 * background threads, and holds them for indexed lookup. loadDaysOfReports fetches the months and
 * days that have reports and builds a year → month → day tree in list. loadReport and
 * loadReportNotification fetch one day's results into a report → subreport → option tree in
 * reports. The shared loading flag lets only one request run at a time. loadLatestReport chains
 * the two: it loads the history, then that tree's first day. Results reach ReportsListener on the
 * worker thread.
 */
package pencil.reports;

import android.content.Context;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pencil.logger.Logger;

import profes.database.LocalDatabase;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.Report2;
import profes.model.ReportDay;
import profes.model.ReportsMonthList;
import profes.model.ReportsYearGroup;
import profes.model.SubReport2;
import profes.model.SubReportOption2;
import profes.tools.KSONObject;

/**
 * Manages series of tasks to load data regarding reports and their results.
 * Useh ReportsAgent.ReportsListener to get notified for this task.
 */

public class ReportsAgent
{
	private static final String TAG = "ReportsAgent";

	public static final int TYPE_SINGLE = 1; /* Reading one report from the given date */
	public static final int TYPE_LIST = 2;	/* Reading the complete list of historic reports */
	/**
	 * With an English default locale, a date of the fifth of March in year 2021 formats as "05
	 * March, 2021".
	 */
	private final SimpleDateFormat DATE_FORMAT_OUTPUT = new SimpleDateFormat("dd MMMM, yyyy");
	private Logger logger;
	private Context context;
	private LocalDatabase db;
	private LoggedUser me;
	private Kid kid;
	private ReportsListener listener;
	/**
	 * Set true when a request starts; while it is true, every load method returns without a
	 * request or a callback.
	 */
	private boolean loading;
	/**
	 * Set true after a non-2xx status or an exception, and false after a 2xx status, whichever
	 * request ran last.
	 */
	private boolean hasFailed;
	/**
	 * Year groups, each holding months, each holding days. readListOfReports rebuilds it only when
	 * the months array is present in a successful response.
	 */
	private ArrayList<ReportsYearGroup> list = new ArrayList();
	/**
	 * Filled by readReportsResult() with the reports of the day loaded last.
	 */
	private ArrayList<Report2> reports = new ArrayList();
	/**
	 * The day given to the last load that was accepted. It is set before the request, so
	 * getLoadedDayTitle works even if that load fails.
	 */
	private ReportDay loadedDay;

	public ReportsAgent(Context context, ReportsListener listener, String kidid)
	{
		// init runs first so that me is loaded from the database before the Logger is built with
		// it.
		init(context, kidid);
		this.listener = listener;
		logger = new Logger(context, me, 7);
	}

	/**
	 * Resets both trees, so calling it again switches the agent to another kid without stale data.
	 */
	public void init(Context context, String kidid)
	{
		this.context = context;
		db = new LocalDatabase(context);
		me = db.getMe();
		kid = new Kid();
		kid.id = String.valueOf(kidid);
		list.clear();
		reports.clear();
	}

	/**
	 * Returns "" when no day has been loaded or the date cannot be formatted.
	 */
	public String getLoadedDayTitle()
	{
		try
		{
			return DATE_FORMAT_OUTPUT.format(loadedDay.getDate());
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public boolean isLoading()
	{
		return loading;
	}

	public boolean hasFailed()
	{
		return hasFailed;
	}

	public boolean hasHitoric()
	{
		return list.size() > 0;
	}

	public void loadLatestReport()
	{
		// Wraps the caller's listener. The history callback is turned into a TYPE_SINGLE outcome:
		// no days gives (true, false), a failed history load passes its failure on, and otherwise
		// the caller gets loadReport's own callback.
		final ReportsListener listener = new ReportsListener()
		{
			@Override
			public void onReportsLoaded(int type, boolean succeed, boolean hasReports)
			{
				if (type == TYPE_LIST && succeed)
				{
					ReportDay day = getLastDay();
					if (day == null)
					{
						ReportsAgent.this.listener.onReportsLoaded(TYPE_SINGLE, true, false);
					}
					else
					{
						// The list thread sets loading to false before this callback runs; it is
						// set again here so loadReport() does not see loading still true.
						loading = false;
						// Marks the chosen day as seen in the local tree only; no request is sent
						// for it.
						day.seen = true;
						loadReport(day);
					}
				}
				else
				{
					ReportsAgent.this.listener.onReportsLoaded(TYPE_SINGLE, succeed, false);
				}
			}
		};

		loadDaysOfReports(listener);
	}

	/**
	 * Takes the first year, its first month and its first day, in the order left by
	 * sortHistoricReports. Any empty level, or an unloaded list, throws inside the try and yields
	 * null.
	 */
	private ReportDay getLastDay()
	{
		try
		{
			return list.get(0).months.get(0).days.get(0);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * If another request is running, the call is dropped without a callback. Otherwise the day's
	 * results replace reports and the listener is called with TYPE_SINGLE.
	 */
	public void loadReport(final ReportDay day)
	{
		if (!loading)
		{
			loadedDay = day;
			Log.i(TAG, "Loading report from day: " + day.toString());
			loading = true;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean success = false;
					boolean hasReports = false;

					try
					{
						OkHttpClient client = new OkHttpClient();

						String url;
						if (day == null)
						{
							url = "https://reports.school.example/" + "report-results-a";
						}
						else
						{
							// The server picks the results by kid, user, location and the day's
							// year, month and day.
							url = "https://reports.school.example/report-results-a?kid_id=" + kid.id + "&user_id=" + me.id + "&location-id=" + me.location + "&r_year=" + day.year + "&r_month=" + day.month + "&r_day=" + day.day;
						}

						Log.i(TAG, "loadReport url: " + url);

						long startMillis = System.currentTimeMillis();
						logger.logRequest(url, "");
						Request request = new Request.Builder().url(url).get().header("Authorization", "Bearer " + me.token).build();
						// The Firebase Performance wrapper executes the call synchronously while
						// recording its timing.
						Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
						Log.i(TAG, "loadReport response code: " + response.code());
						String output = response.body().string();
						long timeElapsed = System.currentTimeMillis() - startMillis;
						logger.logResponse(url, response.code(), output.length(), timeElapsed);

						// isSuccessful is true only for 2xx statuses. hasReports stays false if
						// the body reports success false or cannot be parsed.
						success = response.isSuccessful();
						if (success)
						{
							hasFailed = false;
							JSONObject json = new JSONObject(output);
							hasReports = readReportsResult(json);
						}
						else
						{
							// hasFailed is also set when the request throws, and the listener is
							// then told of the failure.
							hasFailed = true;
						}

						// The listener runs before loading is cleared, so a load requested from
						// inside this callback is ignored.
						listener.onReportsLoaded(TYPE_SINGLE, success, hasReports);
					}
					catch (Exception e)
					{
						logger.log(e, "ReportsAgent.loadReport()");
						e.printStackTrace();
						hasFailed = true;
						listener.onReportsLoaded(TYPE_SINGLE, false, false);
					}

					loading = false;
				}
			}).start();
		}
	}

	/**
	 * Works like loadReport, but queries with the kidid argument instead of kid.id, and leaves the
	 * kid field unchanged.
	 */
	public void loadReportNotification(final ReportDay day, final String kidid)
	{
		if (!loading)
		{
			loadedDay = day;
			Log.i(TAG, "Loading report from day: " + day.toString());
			loading = true;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean success = false;
					boolean hasReports = false;

					try
					{
						OkHttpClient client = new OkHttpClient();

						String url;
						if (day == null)
						{
							url = "https://reports.school.example/" + "report-results-a";
						}
						else
						{
							url = "https://reports.school.example/report-results-a?kid_id=" + kidid + "&user_id=" + me.id + "&location-id=" + me.location + "&r_year=" + day.year + "&r_month=" + day.month + "&r_day=" + day.day;
						}

						Log.i(TAG, "loadReport url: " + url);

						long startMillis = System.currentTimeMillis();
						logger.logRequest(url, "");
						Request request = new Request.Builder().url(url).get().header("Authorization", "Bearer " + me.token).build();
						Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
						Log.i(TAG, "loadReport response code: " + response.code());
						String output = response.body().string();
						long timeElapsed = System.currentTimeMillis() - startMillis;
						logger.logResponse(url, response.code(), output.length(), timeElapsed);

						success = response.isSuccessful();
						if (success)
						{
							hasFailed = false;
							JSONObject json = new JSONObject(output);
							hasReports = readReportsResult(json);
						}
						else
						{
							hasFailed = true;
						}

						listener.onReportsLoaded(TYPE_SINGLE, success, hasReports);
					}
					catch (Exception e)
					{
						logger.log(e, "ReportsAgent.loadReport()");
						e.printStackTrace();
						hasFailed = true;
						listener.onReportsLoaded(TYPE_SINGLE, false, false);
					}

					loading = false;
				}
			}).start();
		}
	}


	/**
	 * Returns false if the body's success flag is false or the reports or result arrays cannot be
	 * read. In those cases reports keeps its previous contents, because it is replaced only after
	 * all parsing ends.
	 */
	private boolean readReportsResult(JSONObject json)
	{
		Log.i(TAG, "readReport() -> " + json);

		try
		{
			KSONObject o = new KSONObject(json.toString());
			boolean success = o.getBoolean("success");
			if (!success)
			{
				return false;
			}

			JSONArray jreports = o.getJSONArray("reports");
			HashMap<Long, Report2> reportsById = new HashMap();
			for (int n = 0; n < jreports.length(); n++)
			{
				// Reports that readOneReport rejects are dropped. A repeated id replaces the
				// earlier report in the map.
				Report2 report = readOneReport(jreports.getJSONObject(n));
				if (report != null)
				{
					reportsById.put(report.id, report);
				}
			}

			// Read results
			JSONArray jresult = o.getJSONArray("result");
			for (int n = 0; n < jresult.length(); n++)
			{
				// Each inner array holds every option entry of one subreport, and its first entry
				// names the report and subreport. For example, [[{report:{id:3},
				// subreport:{id:10,…}, optionn:{…}, value:true}]] adds subreport 10 with one
				// option to report 3.
				JSONArray options = jresult.getJSONArray(n);
				SubReport2 p = new SubReport2();

				if (options.length() <= 0)
				{
					continue;
				}

				// A failing entry stops reading the rest of this subreport
				try
				{
					JSONObject first = options.getJSONObject(0);
					long reportId = first.getJSONObject("report").getLong("id");
					Report2 report2 = reportsById.get(reportId);
					if (report2 == null)
					{
						Log.i(TAG, "reportId=" + reportId + " does not exists");
						continue;
					}
					KSONObject joSubreport = new KSONObject(first.getJSONObject("subreport").toString());
					p.id = joSubreport.getLong("id");
					p.name = joSubreport.getString("name");
					p.position = joSubreport.getInt("position");
					// The subreport is attached before its options are read, so a failure partway
					// leaves it attached with only the options read so far.
					report2.subReports.add(p);

					for (int i = 0; i < options.length(); i++)
					{
						JSONObject jo = options.getJSONObject(i);

						KSONObject joOption = new KSONObject(jo.getJSONObject("optionn").toString());
						SubReportOption2 q = new SubReportOption2();
						q.id = joOption.getLong("id");
						q.position = joOption.getInt("position");
						q.name = joOption.getString("name");
						q.setType(joOption.getString("type"));
						// The server sends icon paths relative to the service root, so the base
						// address is prefixed.
						q.iconOn = "https://reports.school.example/" + joOption.getString("icon_on");
						q.iconOff = "https://reports.school.example/" + joOption.getString("icon");
						try
						{
							// Edittext options carry a string value and every other type a
							// boolean. A missing or mistyped value keeps the field's default, and
							// the option is still added.
							if(q.type == SubReportOption2.Type.edittext)
							{
								q.valueString = jo.getString("value");
							}
							else
							{
								q.valueBoolean = jo.getBoolean("value");
							}
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
						p.add(q);
					}
				}
				catch(Exception df)
				{
					df.printStackTrace();
				}
			}

			reports.clear();
			// Reports without any matching results stay in the list with no subreports.
			reports.addAll(reportsById.values());

			// Orders reports, then each report's subreports, then each subreport's options, using
			// the model classes' own ordering, which the section and row getters rely on.
			Collections.sort(reports);
			for (Report2 r: reports)
			{
				Collections.sort(r.subReports);
				for (SubReport2 s: r.subReports)
				{
					s.sort();
				}
			}

			printReports();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns null if id, name, colour or colourDark is missing. The results of such a report are
	 * then skipped as unknown ids.
	 */
	private Report2 readOneReport(JSONObject jrepoert)
	{
		try
		{
			KSONObject o = new KSONObject(jrepoert.toString());
			Report2 g = new Report2();
			g.id = o.getLong("id");
			g.name = o.getString("name");
			g.parseColors(o.getString("colour"), o.getString("colourDark"));
			return g;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Logs only. Each option list is checked for null before it is logged.
	 */
	private void printReports()
	{
		Log.i(TAG, "--- printReports ---");
		for (Report2 r:reports)
		{
			Log.i(TAG, "+ Report: " + r.name);
			for (SubReport2 a:r.subReports)
			{
				Log.i(TAG, "- Subreport: " + a.name);
				if (a.radios != null)
				{
					for (SubReportOption2 p:a.radios)
					{
						Log.i(TAG, "(radio) " + p.name + " -> " +p.valueBoolean);
					}
				}
				if (a.checkboxes != null)
				{
					for (SubReportOption2 p:a.checkboxes)
					{
						Log.i(TAG, "(checkbox) " + p.name + " -> " +p.valueBoolean);
					}
				}
				if (a.edittexts != null)
				{
					for (SubReportOption2 p:a.edittexts)
					{
						Log.i(TAG, "(edittext) " + p.name + " -> " +p.valueString);
					}
				}
			}
		}
	}

	//---------------------------------------------------------------------------------------------------------------
	//--- Get Days of Reports (meaning the historic list of months and days months which has reports) ---------------

	public void loadDaysOfReports()
	{
		// Reports to the listener given to the constructor.
		loadDaysOfReports(listener);
	}

	private void loadDaysOfReports(final ReportsListener listener)
	{
		if (!loading)
		{
			loading = true;

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					boolean success = false;
					boolean hasReports = false;

					try
					{
						OkHttpClient client = new OkHttpClient();

						// The history request needs no date; it returns every month with reports
						// for this kid, user and location.
						String url = "https://reports.school.example/results-months-per-kid?" + "kid_id=" + kid.id + "&user_id=" + me.id + "&location-id=" + me.location;
						Log.i(TAG, "loadDaysOfReports url: " + url);

						long startMillis = System.currentTimeMillis();
						logger.logRequest(url, "");
						Request request = new Request.Builder().url(url).get().header("Authorization", "Bearer " + me.token).build();
						Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
						Log.i(TAG, "loadDaysOfReports response code: " + response.code());
						String output = response.body().string();
						long timeElapsed = System.currentTimeMillis() - startMillis;
						logger.logResponse(url, response.code(), output.length(), timeElapsed);

						success = response.isSuccessful();
						if (success)
						{
							hasFailed = false;
							JSONObject json = new JSONObject(output);
							JSONArray reports = json.getJSONArray("months");
							readListOfReports(reports);
						}
						else
						{
							hasFailed = true;
						}

						// Runs even after a non-2xx status. In that case list keeps the previous
						// history, and hasReports reflects that.
						sortHistoricReports();
						printHistoricReports();
						hasReports = list.size() > 0;
						// Cleared before the callback, unlike loadReport, so loadLatestReport can
						// start the day load from inside it.
						loading = false;
						listener.onReportsLoaded(TYPE_LIST, success, hasReports);
					}
					catch (Exception e)
					{
						logger.log(e, "ReportsAgent.loadDaysOfReports()");
						e.printStackTrace();
						loading = false;
						hasFailed = true;
						// hasReports here reports whatever history list still holds.
						listener.onReportsLoaded(TYPE_LIST, false, list.size() > 0);
					}
				}
			}).start();
		}
	}

	private void sortHistoricReports()
	{
		Collections.sort(list);
		for (ReportsYearGroup g: list)
		{
			Collections.sort(g.months);
			for (ReportsMonthList ml: g.months)
			{
				Collections.sort(ml.days);
			}
		}
	}

	private void printHistoricReports()
	{
		Log.i(TAG, "--- Historic Reports ---");
		for (ReportsYearGroup g: list)
		{
			Log.i(TAG, "+ Year: " + g.year);
			for (ReportsMonthList ml: g.months)
			{
				Log.i(TAG, " - Month: " + ml.month);
				for (ReportDay d: ml.days)
				{
					Log.i(TAG, "  * Day: " + d.day + " -> " + d.seen);
				}
			}
		}
	}

	/**
	 * A malformed day entry is skipped with the rest of its month kept, and a malformed month
	 * entry is skipped whole. A seen value of 1 means seen, and any other number means not seen.
	 */
	private void readListOfReports(JSONArray result)
	{
		list.clear();

		for(int t = 0; t < result.length(); t++)
		{
			try
			{
				KSONObject jo = new KSONObject(result.getJSONObject(t).toString());

				ReportsMonthList g = new ReportsMonthList(jo.getInt("r_year"), jo.getInt("r_month"));

				JSONArray jdays = jo.getJSONArray("days");
				for(int h = 0; h < jdays.length(); h++)
				{
					try
					{
						KSONObject w = new KSONObject(jdays.getJSONObject(h).toString());

						ReportDay d = new ReportDay();
						d.year = g.year;
						d.month = g.month;
						d.day = w.getInt("r_day");
						d.seen = w.getInt("seen") == 1;
						g.days.add(d);
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}

				add(g);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the four fields into a new ReportDay appended to group, so the group does not share
	 * the source instance.
	 */
	private void cloneDay(ReportsMonthList group, ReportDay d)
	{
		ReportDay day = new ReportDay();
		day.year = d.year;
		day.month = d.month;
		day.day = d.day;
		day.seen = d.seen;
		group.days.add(day);
	}

	/**
	 * Groups by year only. Two entries with the same r_year share one year group, but two entries
	 * for the same month stay as separate month lists.
	 */
	private void add(ReportsMonthList group)
	{
		// Looks for existing year group
		ReportsYearGroup yg = null;
		for (ReportsYearGroup a: list)
		{
			if (a.year == group.year)
			{
				yg = a;
				break;
			}
		}

		if (yg == null)
		{
			yg = new ReportsYearGroup(group.year);
			list.add(yg);
		}

		yg.months.add(group);
	}

	public int countYears()
	{
		return list.size();
	}

	/**
	 * section indexes year groups and row indexes months, both in sorted order. An index out of
	 * range throws IndexOutOfBoundsException.
	 */
	public int countMonths(int section)
	{
		return list.get(section).months.size();
	}

	public int getYear(int section)
	{
		return list.get(section).year;
	}

	public ReportsMonthList getMonth(int section, int row)
	{
		return list.get(section).months.get(row);
	}

	public int countReports()
	{
		return reports.size();
	}

	/**
	 * Here section indexes reports and row indexes subreports in reports, both as sorted by
	 * readReportsResult.
	 */
	public int countSubreports(int section)
	{
		return reports.get(section).subReports.size();
	}

	public String getReportName(int section)
	{
		return reports.get(section).name;
	}

	public SubReport2 getSubreport(int section, int row)
	{
		return reports.get(section).subReports.get(row);
	}


	/**
	 * type is TYPE_SINGLE or TYPE_LIST. The call arrives on the worker thread that made the
	 * request, not on the caller's thread.
	 */
	public interface ReportsListener
	{
		void onReportsLoaded(int type, boolean hasSucceed, boolean hasReports);
	}
}
