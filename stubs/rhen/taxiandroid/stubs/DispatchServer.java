// Stand-in for the taxi company's dispatch server, which commands the drivers' terminals and can't
// be had here. It speaks the app's protocol with the app's own packet classes, takes one terminal
// at a time on a loopback port, starts from a data file and changes its state as requests come.
// Lines on its standard input (see README) play the dispatcher's side.
package rhen.taxiandroid.stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rhen.taxiandroid.gps.GPSMeterEmul;
import rhen.taxiandroid.protocol.*;

public class DispatchServer {

	/** Another crew of the data file, or the logged-in one. */
	static class Crew {
		final int callsign;
		boolean open;
		int rank;

		Crew(int callsign, boolean open, int rank) {
			this.callsign = callsign;
			this.open = open;
			this.rank = rank;
		}
	}

	private final Map<Integer, Crew> crews = new LinkedHashMap<Integer, Crew>();
	private final Map<String, String> settings = new LinkedHashMap<String, String>();
	private final List<Tariff> tariffs = new ArrayList<Tariff>();
	private final List<StoyanRecord> ranks = new ArrayList<StoyanRecord>();
	/** Free orders, each with its rank under the key "rank" of its line. */
	private final List<OrderRecord> freeOrders = new ArrayList<OrderRecord>();
	private final Map<Integer, Integer> orderRank = new LinkedHashMap<Integer, Integer>();
	private final List<OrderRecord> preOrders = new ArrayList<OrderRecord>();
	private final List<Integer> preOrdersTaken = new ArrayList<Integer>();
	private final List<OrderRecord> history = new ArrayList<OrderRecord>();
	private final List<MessageRecord> messages = new ArrayList<MessageRecord>();
	private final List<Integer> finishRanks = new ArrayList<Integer>();
	private final Map<String, Map<String, String>> info = new LinkedHashMap<String, Map<String, String>>();
	/** What the terminal sent that the dispatcher keeps: trips, ratings, flags, last position. */
	public final List<PacketTripFinishedInfoRequest> trips = new ArrayList<PacketTripFinishedInfoRequest>();
	public final List<String> received = new ArrayList<String>();
	public GPSPointRecord lastPosition;
	public byte[] lastPhoto;

	private final File dataFile;
	private final int port;
	private final PrintStream out;
	private ServerSocket serverSocket;
	private volatile Socket socket;
	private DataOutputStream sock;
	private Crew crew;
	private OrderRecord current;
	private int lastState;
	private java.io.ByteArrayOutputStream photo;
	private int photoLength;

	public DispatchServer(File dataFile, int port, PrintStream out) throws IOException {
		this.dataFile = dataFile;
		this.port = port;
		this.out = out;
		load();
	}

	// ---------------------------------------------------------------- data file

	private static final String FIELD = "\\|(?=[A-Za-z_][A-Za-z0-9_]*=)";

	static Map<String, String> fields(String[] parts, int from) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (int i = from; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			if (eq > 0)
				f.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
		}
		return f;
	}

	private void load() throws IOException {
		for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			// A "|" starts a new field only before "key=", so values may hold "|" themselves.
			String[] parts = line.split(FIELD);
			Map<String, String> f = fields(parts, 1);
			switch (parts[0].trim()) {
			case "crew":
				int cs = Integer.parseInt(f.get("callsign"));
				crews.put(cs, new Crew(cs, "1".equals(f.get("open")), f.containsKey("rank") ? Integer.parseInt(f.get("rank")) : 0));
				break;
			case "setting":
				settings.putAll(f);
				break;
			case "tariff":
				Tariff t = GPSMeterEmul.openTariffEmul(new File(dataFile.getParentFile(), f.get("file")).getPath());
				tariffs.add(new Tariff(t.idx, f.getOrDefault("name", t.name), t.getTariffcondList(), "1".equals(f.get("fixsum")),
						"1".equals(f.get("startsum")), f.getOrDefault("currency", t.getCurrency()),
						new BigDecimal(f.getOrDefault("baseround", t.getBaseRound().toPlainString())),
						new BigDecimal(f.getOrDefault("finishround", t.getFinishRound().toPlainString()))));
				break;
			case "rank":
				ranks.add(StubRecords.rank(f));
				break;
			case "order":
				OrderRecord o = withTariff(StubRecords.order(f), f);
				freeOrders.add(o);
				orderRank.put(o.getIdx(), Integer.parseInt(f.get("rank")));
				break;
			case "preorder":
				f.put("predvar", "1");
				preOrders.add(withTariff(StubRecords.order(f), f));
				break;
			case "history":
				history.add(withTariff(StubRecords.order(f), f));
				break;
			case "message":
				messages.add(StubRecords.message(f));
				break;
			case "info":
				info.put(f.get("kind"), f);
				break;
			default:
				throw new IOException("unknown line: " + line);
			}
		}
		countRanks();
	}

	private OrderRecord withTariff(OrderRecord o, Map<String, String> f) {
		if (f.containsKey("tariff")) {
			o.setTariff(tariff(Integer.parseInt(f.get("tariff"))));
			o.setIdTariff(o.getTariff().idx);
		} else
			o.setTariff((Tariff) null);
		return o;
	}

	private Tariff tariff(int idx) {
		for (Tariff t : tariffs)
			if (t.idx == idx)
				return t;
		throw new IllegalArgumentException("no tariff " + idx);
	}

	/** Crews and free orders of each rank. */
	private void countRanks() {
		for (StoyanRecord r : ranks) {
			int ec = 0, oc = 0;
			for (Crew c : crews.values())
				if (c.rank == r.getIdx())
					ec++;
			for (OrderRecord o : freeOrders)
				if (orderRank.get(o.getIdx()) == r.getIdx())
					oc++;
			r.setEkipCount(ec);
			r.setOrderCount(oc);
			r.setFinishRayon(finishRanks.contains(r.getIdx()));
		}
	}

	// ---------------------------------------------------------------- connection

	/** Listens, again on the same port when it listened before. */
	public synchronized void start() throws IOException {
		serverSocket = new ServerSocket(serverSocket == null ? port : serverSocket.getLocalPort(), 1, InetAddress.getLoopbackAddress());
		ServerSocket listening = serverSocket;
		Thread t = new Thread(() -> acceptLoop(listening), "dispatch-accept");
		t.setDaemon(true);
		t.start();
		out.println("Dispatch stand-in listening on 127.0.0.1:" + port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	private void acceptLoop(ServerSocket listening) {
		while (!listening.isClosed()) {
			try (Socket s = listening.accept()) {
				socket = s;
				sock = new DataOutputStream(s.getOutputStream());
				out.println("Terminal connected");
				DataInputStream in = new DataInputStream(s.getInputStream());
				while (true) {
					Packet p = PacketFabric.readPacket(in);
					out.println("<- " + describe(p));
					synchronized (this) {
						received.add(describe(p));
						handle(p);
					}
				}
			} catch (IOException e) {
				if (!listening.isClosed())
					out.println("Terminal disconnected");
			} finally {
				socket = null;
			}
		}
	}

	/** Drops the terminal's connection, as when the server goes away. */
	public void dropConnection() throws IOException {
		Socket s = socket;
		if (s != null)
			s.close();
	}

	public void stop() throws IOException {
		if (serverSocket != null)
			serverSocket.close();
		dropConnection();
	}

	public boolean isConnected() {
		return socket != null;
	}

	private synchronized void send(Packet p) {
		try {
			if (sock != null) {
				p.writeToStream(sock);
				sock.flush();
				out.println("-> " + describe(p));
			}
		} catch (IOException e) {
			out.println("send failed: " + e);
		}
	}

	static String describe(Packet p) {
		return String.format("0x%02X %s", PacketFabric.getPacketType(p) & 0xff, p.toString());
	}

	// ---------------------------------------------------------------- requests

	private void handle(Packet p) {
		if (p instanceof PacketEchoRequest)
			send(new PacketEchoResponse());
		else if (p instanceof PacketLoginRequest)
			login((PacketLoginRequest) p);
		else if (p instanceof PacketEkipCheckOnStoyanRequest)
			checkIn((PacketEkipCheckOnStoyanRequest) p);
		else if (p instanceof PacketEkipCheckOnStoyanFinishRequest)
			finishDistrict((PacketEkipCheckOnStoyanFinishRequest) p);
		else if (p instanceof PacketEkipListOnStoyanRequest) {
			PacketEkipListOnStoyanResponse r = new PacketEkipListOnStoyanResponse();
			for (Crew c : crews.values())
				if (c.rank == ((PacketEkipListOnStoyanRequest) p).getStoyanId())
					r.getEkips().add(c.callsign);
			send(r);
		} else if (p instanceof PacketListFreeOrdersRequest) {
			PacketListFreeOrdersResponse r = new PacketListFreeOrdersResponse();
			for (OrderRecord o : freeOrders)
				if (orderRank.get(o.getIdx()) == ((PacketListFreeOrdersRequest) p).getStoyanId())
					r.getOrders().add(o);
			send(r);
		} else if (p instanceof PacketListHistoryOrderRequest) {
			PacketListHistoryOrderResponse r = new PacketListHistoryOrderResponse();
			r.getOrders().addAll(history);
			send(r);
		} else if (p instanceof PacketListReservationOrderRequest) {
			PacketListReservationOrderResponse r = new PacketListReservationOrderResponse();
			for (OrderRecord o : preOrders) {
				OrderRecord c = StubRecords.copy(o);
				c.setTakenreserve(preOrdersTaken.contains(o.getIdx()));
				r.getOrders().add(c);
			}
			send(r);
		} else if (p instanceof PacketTakeReservOrderRequest) {
			int idx = ((PacketTakeReservOrderRequest) p).getOrderIdx();
			PacketTakeReservOrderResponse r = new PacketTakeReservOrderResponse();
			r.setSuccessful(find(preOrders, idx) != null && !preOrdersTaken.contains(idx));
			r.setMessage(r.isSuccessful() ? "Предварительный заказ закреплён за вами" : "Заказ уже занят");
			if (r.isSuccessful())
				preOrdersTaken.add(idx);
			send(r);
			sendCrewState();
		} else if (p instanceof PacketReservOrderCanselRequest) {
			PacketReservOrderCanselResponse r = new PacketReservOrderCanselResponse();
			r.setSuccessful(preOrdersTaken.remove(Integer.valueOf(((PacketReservOrderCanselRequest) p).getOrderIdx())));
			r.setMessage(r.isSuccessful() ? "Вы отказались от заказа" : "Заказ не закреплён за вами");
			send(r);
			sendCrewState();
		} else if (p instanceof PacketTakeFreeOrderRequest) {
			OrderRecord o = find(freeOrders, ((PacketTakeFreeOrderRequest) p).getOrderIdx());
			PacketTakeFreeOrderResponse r = new PacketTakeFreeOrderResponse();
			r.setSuccessful(o != null);
			r.setMessage(o != null ? "Заказ ваш" : "Заказ уже взят другим экипажем");
			send(r);
			if (o != null)
				assign(o, ((PacketTakeFreeOrderRequest) p).getWaitTime());
		} else if (p instanceof PacketPredlagResponse) {
			PacketPredlagResponse a = (PacketPredlagResponse) p;
			OrderRecord o = find(freeOrders, a.getOrderIdx());
			boolean preOrder = find(preOrders, a.getOrderIdx()) != null;
			PacketPredlagResponseAcc r = new PacketPredlagResponseAcc();
			r.setSuccessful(true);
			r.setMessage(a.isAccepted() ? (preOrder ? "Предварительный заказ закреплён за вами" : "Заказ принят") : "Отказ от заказа принят");
			send(r);
			if (a.isAccepted() && o != null)
				assign(o, a.getWaitTime());
			if (a.isAccepted() && preOrder) {
				preOrdersTaken.add(a.getOrderIdx());
				sendCrewState();
			}
		} else if (p instanceof PacketClientEventRequest)
			event((PacketClientEventRequest) p);
		else if (p instanceof PacketTripFinishedInfoRequest) {
			trips.add((PacketTripFinishedInfoRequest) p);
			PacketTripFinishedInfoResponse r = new PacketTripFinishedInfoResponse();
			r.setSuccessful(true);
			r.setMessage("Поездка принята: " + ((PacketTripFinishedInfoRequest) p).getCost());
			send(r);
		} else if (p instanceof PacketListGPSPointRequest) {
			List<?> points = ((PacketListGPSPointRequest) p).getGPSPointList();
			if (!points.isEmpty())
				lastPosition = (GPSPointRecord) points.get(points.size() - 1);
			send(new PacketListGPSPointResponse());
		} else if (p instanceof PacketMessageToServer) {
			PacketMessageToServer m = (PacketMessageToServer) p;
			MessageRecord r = new MessageRecord();
			r.setIdx(messages.size() + 1);
			r.setMsgDate(MyDateTime.parseDateToString(new java.util.Date()));
			r.setTitle(m.isForDisp() ? "Диспетчеру" : "Экипажу " + m.getPozivnoy());
			r.setBody(m.getMessage());
			messages.add(r);
		} else if (p instanceof PacketListHistoryMessageRequest) {
			PacketListHistoryMessageResponse r = new PacketListHistoryMessageResponse();
			r.getMessages().addAll(messages);
			send(r);
		} else if (p instanceof PacketFirstOsmotrRequest) {
			photo = new java.io.ByteArrayOutputStream();
			photoLength = ((PacketFirstOsmotrRequest) p).getLenPhoto();
			PacketFirstOsmotrResponse r = new PacketFirstOsmotrResponse();
			r.setSuccessful(true);
			r.setMessage("");
			send(r);
		} else if (p instanceof PacketRegularOsmotrRequest) {
			PacketRegularOsmotrRequest b = (PacketRegularOsmotrRequest) p;
			if (photo != null)
				photo.write(b.getBuffer(), b.getBegByteInBufferPhoto(), b.getLenBuffer());
		} else if (p instanceof PacketFinishOsmotrRequest) {
			PacketFinishOsmotrResponse r = new PacketFinishOsmotrResponse();
			r.setSuccessful(photo != null && photo.size() == photoLength && photoLength > 0);
			r.setMessage(r.isSuccessful() ? "Фото получено" : "Фото получено не полностью");
			if (r.isSuccessful())
				lastPhoto = photo.toByteArray();
			send(r);
		} else if (p instanceof PacketClientStateAddInfoPhotoOsmotrRequest) {
			PacketClientStateAddInfoPhotoOsmotrResponse r = new PacketClientStateAddInfoPhotoOsmotrResponse();
			fillInfo(r, "photo");
			send(r);
		} else if (p instanceof PacketClientStateAddInfoCreditRequest) {
			PacketClientStateAddInfoCreditResponse r = new PacketClientStateAddInfoCreditResponse();
			fillInfo(r, "credit");
			send(r);
		} else if (p instanceof PacketCreditRequest) {
			PacketCreditResponse r = new PacketCreditResponse();
			fillInfo(r, "credit");
			r.setMessage(r.isSuccessful() ? "Обещанный платёж предоставлен" : "Обещанный платёж недоступен");
			send(r);
		}
		// Rating, terminal state, flags, version info and the state answer are only logged.
	}

	private void fillInfo(AbstractPacketSimpleResponse r, String kind) {
		Map<String, String> f = info.get(kind);
		r.setSuccessful(f != null && "1".equals(f.get("s")));
		r.setMessage(f == null ? "" : f.getOrDefault("m", ""));
	}

	private static OrderRecord find(List<OrderRecord> list, int idx) {
		for (OrderRecord o : list)
			if (o.getIdx() == idx)
				return o;
		return null;
	}

	private void login(PacketLoginRequest req) {
		Crew c = crews.get(req.getPozivnoy());
		PacketLoginResponse r = new PacketLoginResponse();
		if (c == null) {
			r.setSuccessful(false);
			r.setMessage("Позывной " + req.getPozivnoy() + " не зарегистрирован");
		} else if (!c.open && !req.isNeedOpenSmena()) {
			r.setSuccessful(false);
			r.setClosedSmena(true);
			r.setMessage("Смена позывного " + c.callsign + " закрыта. Открыть смену?");
		} else {
			c.open = true;
			crew = c;
			r.setSuccessful(true);
			r.setMessage("");
		}
		send(r);
		if (r.isSuccessful()) {
			sendSettings();
			countRanks();
			PacketStoyanFullResponse full = new PacketStoyanFullResponse();
			full.getStoyanList().addAll(ranks);
			send(full);
			sendCrewState();
			if (current != null)
				setState(6, "", current);
			else
				setState(0, "", null);
		}
	}

	public synchronized void sendSettings() {
		PacketPrefsCommon p = new PacketPrefsCommon();
		StubRecords.settings(p, settings);
		p.getTariffList().addAll(tariffs);
		send(p);
	}

	private void sendCrewState() {
		if (crew == null)
			return;
		PacketEkipStateChangeResponse s = new PacketEkipStateChangeResponse();
		s.setCheckedOnStoyan(crew.rank != 0);
		s.setCurrentStoyanId(crew.rank);
		int position = 0;
		for (Crew c : crews.values())
			if (c.rank == crew.rank && crew.rank != 0) {
				position++;
				if (c == crew)
					break;
			}
		s.setCurrentStoyanPosition(position);
		s.setPredvarOrderCount(preOrdersTaken.size());
		send(s);
	}

	private void sendRank(int idx) {
		countRanks();
		for (StoyanRecord r : ranks)
			if (r.getIdx() == idx) {
				PacketStoyanSingleChangeResponse p = new PacketStoyanSingleChangeResponse();
				p.setStoy(r);
				send(p);
			}
	}

	private void checkIn(PacketEkipCheckOnStoyanRequest req) {
		int old = crew.rank;
		// Checking in puts the crew last on the rank.
		crews.remove(crew.callsign);
		crew.rank = req.isCheck() ? req.getStoyanId() : 0;
		crews.put(crew.callsign, crew);
		PacketEkipCheckOnStoyanResponse r = new PacketEkipCheckOnStoyanResponse();
		r.setSuccessful(true);
		r.setMessage("");
		send(r);
		sendCrewState();
		if (old != 0)
			sendRank(old);
		if (crew.rank != 0 && crew.rank != old)
			sendRank(crew.rank);
	}

	private void finishDistrict(PacketEkipCheckOnStoyanFinishRequest req) {
		int max = Integer.parseInt(settings.getOrDefault("MAXFINISHRAYONCNT", "0"));
		PacketEkipCheckOnStoyanResponse r = new PacketEkipCheckOnStoyanResponse();
		Integer idx = req.getStoyanId();
		if (req.isCheck() && !finishRanks.contains(idx) && finishRanks.size() >= max) {
			r.setSuccessful(false);
			r.setMessage("Можно выбрать не больше " + max + " районов завершения");
		} else {
			r.setSuccessful(true);
			r.setMessage("");
			finishRanks.remove(idx);
			if (req.isCheck())
				finishRanks.add(idx);
		}
		send(r);
		sendRank(idx);
	}

	/**
	 * The order becomes this crew's, due in the minutes the driver chose: it leaves the pool and
	 * the terminal gets state 6.
	 */
	private void assign(OrderRecord o, int minutes) {
		Integer rank = orderRank.get(o.getIdx());
		freeOrders.remove(o);
		o.setFinishOrderTime(new java.util.Date());
		o.setWaiting(minutes);
		current = o;
		setState(6, "", o);
		if (rank != null)
			sendRank(rank);
	}

	private void event(PacketClientEventRequest e) {
		String ev = e.getEvent();
		if ("do_Exit".equals(ev) && lastState == 151) {
			// Leaving the "back to work" screen: the terminal returns to what it was doing.
			lastState = current != null ? 6 : 0;
		} else if ("do_Exit".equals(ev)) {
			if (current != null) {
				OrderRecord done = StubRecords.copy(current);
				done.setStatusComplete("Выполнен");
				history.add(0, done);
				current = null;
			}
			setState(0, "", null);
		} else if ("do_PredvarSuccess".equals(ev) || "do_PredvarSuccessTax".equals(ev)) {
			OrderRecord o = find(preOrders, e.getOrderid());
			if (o != null && "do_PredvarSuccess".equals(ev)) {
				preOrders.remove(o);
				preOrdersTaken.remove(Integer.valueOf(o.getIdx()));
				current = o;
				setState(6, "", o);
			} else if (o != null && !preOrdersTaken.contains(o.getIdx()))
				// Confirmed during a trip: the crew holds it for after.
				preOrdersTaken.add(o.getIdx());
			sendCrewState();
		} else if (ev.startsWith("do_PredvarCancel")) {
			preOrdersTaken.remove(Integer.valueOf(e.getOrderid()));
			if ("do_PredvarCancel".equals(ev))
				setState(0, "", null);
			sendCrewState();
		}
	}

	// ---------------------------------------------------------------- dispatcher's side

	/** Client state 0x48 with its message and, for 6, 12 and 13, the order. */
	public synchronized void setState(int state, String message, OrderRecord order) {
		lastState = state;
		PacketClientStateChangedRequest p = new PacketClientStateChangedRequest();
		p.setState(state);
		p.setMessage(message);
		p.setOrderRecord(order == null ? emptyOrder() : order);
		send(p);
	}

	private static OrderRecord emptyOrder() {
		OrderRecord o = StubRecords.order(new LinkedHashMap<String, String>());
		o.setIdx(0);
		o.setTariff((Tariff) null);
		return o;
	}

	/** Offers a free order (PREDLAG) or a pre-order (PREDVARPREDLAG) with a timeout in seconds. */
	public synchronized boolean offer(int orderIdx, int timeoutSec, boolean preOrder) {
		OrderRecord o = find(preOrder ? preOrders : freeOrders, orderIdx);
		if (o == null)
			return false;
		PacketPredlagRequest p = new PacketPredlagRequest();
		p.setAction(preOrder ? PacketPredlagRequest.ACTION_PREDVARPREDLAG : PacketPredlagRequest.ACTION_PREDLAG);
		p.setTimeOut(timeoutSec);
		p.setComment("");
		p.setOrderRecord(o);
		send(p);
		return true;
	}

	public synchronized void message(int type, String caption, String text) {
		PacketMessageToClient p = new PacketMessageToClient();
		p.setType((byte) type);
		p.setCaption(caption);
		p.setMessage(text);
		send(p);
	}

	/** Changes the current order's fields (its wire keys) and sends 0x63. */
	public synchronized boolean changeOrder(Map<String, String> fields) {
		if (current == null)
			return false;
		OrderRecord changed = StubRecords.change(current, fields);
		if (fields.containsKey("tariff"))
			withTariff(changed, fields);
		current = changed;
		PacketOrderInfo p = new PacketOrderInfo();
		p.setOrderRecord(changed);
		send(p);
		return true;
	}

	public synchronized void flag(int flagType, boolean value) {
		PacketChangeFlagForAuto p = new PacketChangeFlagForAuto();
		p.setFlagtype(flagType);
		p.setFlagvalue(value);
		send(p);
	}

	public synchronized boolean rankCounts(int idx, int ekipCount, int orderCount) {
		for (StoyanRecord r : ranks)
			if (r.getIdx() == idx) {
				r.setEkipCount(ekipCount);
				r.setOrderCount(orderCount);
				PacketStoyanSingleChangeResponse p = new PacketStoyanSingleChangeResponse();
				p.setStoy(r);
				send(p);
				return true;
			}
		return false;
	}

	/** Another crew takes a free order: it leaves the pool. */
	public synchronized boolean takenByOther(int idx) {
		OrderRecord o = find(freeOrders, idx);
		if (o == null)
			return false;
		freeOrders.remove(o);
		sendRank(orderRank.get(idx));
		return true;
	}

	public synchronized OrderRecord findOrder(int idx) {
		for (List<OrderRecord> l : Arrays.asList(freeOrders, preOrders, history))
			if (find(l, idx) != null)
				return find(l, idx);
		return current != null && current.getIdx() == idx ? current : null;
	}

	/** One console line; returns what it did. */
	public String command(String line) {
		String[] w = line.trim().split("\\s+", 4);
		try {
			switch (w[0]) {
			case "offer":
			case "offerpre":
				return offer(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[0].equals("offerpre")) ? "offered" : "no such order";
			case "state": {
				int state = Integer.parseInt(w[1]);
				OrderRecord o = w.length > 2 && !w[2].equals("-") ? findOrder(Integer.parseInt(w[2])) : null;
				if (state == 6 && o != null)
					synchronized (this) {
						// Assigned by the dispatcher, due in the order's own waiting minutes.
						assign(o, o.getWaiting());
					}
				else
					synchronized (this) {
						setState(state, w.length > 3 ? w[3] : "", o);
						if (state == 0 && current != null) {
							// Freeing the crew puts its order back in the pool it came from.
							Integer rank = orderRank.get(current.getIdx());
							(rank != null ? freeOrders : preOrders).add(current);
							current = null;
							if (rank != null)
								sendRank(rank);
						}
					}
				return "state " + state;
			}
			case "msg": {
				String[] ct = line.trim().split("\\s+", 3)[2].split("\\|", 2);
				message(Integer.parseInt(w[1]), ct[0], ct.length > 1 ? ct[1] : "");
				return "sent";
			}
			case "order":
				return changeOrder(fields(line.trim().substring(5).split(FIELD), 0)) ? "order changed" : "no current order";
			case "taken":
				return takenByOther(Integer.parseInt(w[1])) ? "taken by another crew" : "no such free order";
			case "flag":
				flag(0, "1".equals(w[1]));
				return "flag sent";
			case "rank":
				return rankCounts(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])) ? "rank changed" : "no such rank";
			case "settings":
				sendSettings();
				return "settings sent";
			case "drop":
				dropConnection();
				return "dropped";
			case "down":
				stop();
				return "down";
			case "up":
				start();
				return "up";
			default:
				return "commands: offer IDX SEC | offerpre IDX SEC | state N [IDX|-] [message] | msg TYPE caption|text"
						+ " | order key=value|... | taken IDX | flag 0|1 | rank IDX CREWS ORDERS | settings | drop | down | up";
			}
		} catch (Exception e) {
			return "error: " + e;
		}
	}

	/** Arguments: data file [port]. */
	public static void main(String[] args) throws IOException {
		File data = new File(args.length > 0 ? args[0] : "stubs/dispatch-sample.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 2008;
		DispatchServer server = new DispatchServer(data, port, System.out);
		server.start();
		console(server, System.in);
	}

	public static void console(DispatchServer server, java.io.InputStream in) throws IOException {
		BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = r.readLine()) != null)
			if (!line.trim().isEmpty())
				System.out.println(server.command(line));
	}
}
