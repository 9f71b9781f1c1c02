/* Stand-in shop server: the paths of bank cards, withdrawal, top-up. */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

class MoneyRoutes {
	static final String LOGIN = "请先登录";

	static void register(final ShopServer s) {
		// the member's cards: {type, content:[{id, type, cardNo, depositBank, depositUser, validity, repaymentDay}]}
		s.route("ajax/member/bank/list.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			return user == null ? ShopServer.status("error", LOGIN) : ShopServer.status("success", cards(s, user));
		});
		// the bank of a card number, from its first 6 digits (the BIN table); [] when unknown
		s.route("ajax/member/bank/getDepositBanks.jhtml", r -> {
			String no = r.get("cardNo");
			if (no == null || !no.matches("\\d{6,}")) {
				return ShopServer.status("error", "卡号有误");
			}
			JsonArray banks = new JsonArray();
			JsonElement bank = s.data.getAsJsonObject("bankBins").get(no.substring(0, 6));
			if (bank != null) {
				banks.add(bank(bank.getAsString()));
			}
			return ShopServer.status("success", banks);
		});
		// every bank of the table, once each
		s.route("ajax/member/bank/bankInfo.jhtml", r -> {
			Set<String> names = new LinkedHashSet<String>();
			for (Map.Entry<String, JsonElement> e : s.data.getAsJsonObject("bankBins").entrySet()) {
				names.add(e.getValue().getAsString());
			}
			JsonArray banks = new JsonArray();
			names.forEach(name -> banks.add(bank(name)));
			return ShopServer.status("success", banks);
		});
		s.route("ajax/member/bank/save.jhtml", r -> saveCard(s, r, null));
		s.route("ajax/member/bank/update.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", LOGIN);
			}
			JsonObject card = find(cards(s, user), r.get("id"));
			return card == null ? ShopServer.status("error", "银行卡不存在") : saveCard(s, r, card);
		});
		s.route("ajax/member/bank/delete.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", LOGIN);
			}
			JsonArray cards = cards(s, user);
			JsonObject card = find(cards, r.get("id"));
			if (card == null) {
				return ShopServer.status("error", "银行卡不存在");
			}
			cards.remove(card);
			return ShopServer.status("success", "删除成功");
		});
		// the withdrawal fee of an amount: content is the fee in yuan
		s.route("ajax/member/bank/calcfee.jhtml", r -> {
			BigDecimal amount = amount(r.get("amount"));
			return amount == null ? ShopServer.status("error", "金额有误") : ShopServer.status("success", fee(s, amount).toPlainString());
		});
		// a withdrawal: bank, mobile, payer, account and enPassword come RSA-encrypted (Keys)
		s.route("ajax/member/bank/cash.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", LOGIN);
			}
			String password = Keys.decrypt(r.get("enPassword"));
			String bank = Keys.decrypt(r.get("bank"));
			String account = Keys.decrypt(r.get("account"));
			String payer = Keys.decrypt(r.get("payer"));
			String mobile = Keys.decrypt(r.get("mobile"));
			if (password == null || bank == null || account == null) {
				return ShopServer.status("error", "参数错误");
			}
			if (!ShopServer.md5(password).equals(user.get("payPassword").getAsString())) {
				return ShopServer.status("error", "支付密码错误");
			}
			BigDecimal amount = amount(r.get("amount"));
			if (amount == null) {
				return ShopServer.status("error", "提现金额有误");
			}
			JsonObject card = null;
			for (JsonElement e : cards(s, user)) {
				JsonObject c = e.getAsJsonObject();
				if (c.get("cardNo").getAsString().equals(account) && c.get("depositBank").getAsString().equals(bank)) {
					card = c;
				}
			}
			if (card == null) {
				return ShopServer.status("error", "提现银行卡不存在");
			}
			BigDecimal fee = fee(s, amount);
			BigDecimal balance = user.get("balance").getAsBigDecimal();
			if (amount.add(fee).compareTo(balance) > 0) {
				return ShopServer.status("error", "余额不足");
			}
			user.addProperty("balance", balance.subtract(amount).subtract(fee).doubleValue());
			JsonObject cash = new JsonObject();
			cash.addProperty("amount", amount);
			cash.addProperty("fee", fee);
			cash.addProperty("account", account);
			cash.addProperty("bank", bank);
			cash.addProperty("payer", payer);
			cash.addProperty("mobile", mobile);
			cash.addProperty("method", r.get("method"));
			cash.addProperty("status", "wait");
			list(s, "cashes", user).add(cash);
			return ShopServer.status("success", "提现申请已提交");
		});
		// a top-up: keeps an unpaid payment and answers Base64 of "tn=..,sn=..,amount=.." for UnionPay
		s.route("mobile/payment/submit.jhtml", r -> {
			JsonObject user = s.loggedIn(r);
			if (user == null) {
				return ShopServer.status("error", LOGIN);
			}
			BigDecimal amount = amount(r.get("amount"));
			if (amount == null || !"recharge".equals(r.get("type"))) {
				return ShopServer.status("error", "充值金额有误");
			}
			if (!"unionpayMobilePlugin".equals(r.get("paymentPluginId"))) {
				return ShopServer.status("error", "不支持的支付方式");
			}
			JsonArray payments = list(s, "recharges", user);
			String sn = String.format("R%s%04d", user.get("id").getAsString(), payments.size() + 1);
			String tn = String.format("%021d", Math.abs((long) (sn + System.nanoTime()).hashCode()) * 1000L + payments.size());
			JsonObject payment = new JsonObject();
			payment.addProperty("sn", sn);
			payment.addProperty("tn", tn);
			payment.addProperty("amount", amount);
			payment.addProperty("status", "unpaid");
			payments.add(payment);
			String info = "tn=" + tn + ",sn=" + sn + ",amount=" + URLEncoder.encode(amount.toPlainString(), StandardCharsets.UTF_8.name());
			return ShopServer.status("success", Base64.getEncoder().encodeToString(info.getBytes(StandardCharsets.UTF_8)));
		});
		s.route("mobile/description.html", r -> "<html><body><p>充值说明：通过银联手机支付为账户充值，到账后可用于购物和提现。</p></body></html>");
	}

	/** Adds a card (card null) or changes it; the number must be 12-19 digits and not used by another card. */
	static String saveCard(ShopServer s, ShopServer.Request r, JsonObject card) {
		JsonObject user = s.loggedIn(r);
		if (user == null) {
			return ShopServer.status("error", LOGIN);
		}
		String no = r.get("cardNo"), bank = r.get("depositBank"), name = r.get("depositUser");
		if (no == null || !no.matches("\\d{12,19}")) {
			return ShopServer.status("error", "银行卡号格式不正确");
		}
		if (bank == null || bank.isEmpty() || name == null || name.isEmpty()) {
			return ShopServer.status("error", "开户银行和户名不能为空");
		}
		JsonArray cards = cards(s, user);
		int id = 0;
		for (JsonElement e : cards) {
			JsonObject c = e.getAsJsonObject();
			if (c != card && c.get("cardNo").getAsString().equals(no)) {
				return ShopServer.status("error", "该银行卡已添加");
			}
			id = Math.max(id, c.get("id").getAsInt());
		}
		if (card == null) {
			card = new JsonObject();
			card.addProperty("id", id + 1);
			cards.add(card);
		}
		card.addProperty("type", r.get("type") == null ? "debit" : r.get("type"));
		card.addProperty("cardNo", no);
		card.addProperty("depositBank", bank);
		card.addProperty("depositUser", name);
		card.addProperty("validity", r.get("validity") == null ? "" : r.get("validity"));
		card.addProperty("repaymentDay", r.get("repaymentDay") == null ? "" : r.get("repaymentDay"));
		return ShopServer.status("success", "保存成功");
	}

	static JsonArray cards(ShopServer s, JsonObject user) {
		return list(s, "cards", user);
	}

	/** The user's list under a top-level key keyed by username, made when missing. */
	static JsonArray list(ShopServer s, String key, JsonObject user) {
		JsonObject all = s.data.getAsJsonObject(key);
		String name = user.get("username").getAsString();
		if (!all.has(name)) {
			all.add(name, new JsonArray());
		}
		return all.getAsJsonArray(name);
	}

	static JsonObject find(JsonArray cards, String id) {
		for (JsonElement e : cards) {
			if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	static JsonObject bank(String name) {
		JsonObject o = new JsonObject();
		o.addProperty("depositBank", name);
		return o;
	}

	/** A positive amount with at most 2 decimals, or null. */
	static BigDecimal amount(String text) {
		try {
			BigDecimal amount = new BigDecimal(text.trim());
			return amount.signum() > 0 && amount.scale() <= 2 ? amount : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** The fee rule cashFee: rate of the amount, at least min and at most max, in fen. */
	static BigDecimal fee(ShopServer s, BigDecimal amount) {
		JsonObject rule = s.data.getAsJsonObject("cashFee");
		BigDecimal fee = amount.multiply(rule.get("rate").getAsBigDecimal()).setScale(2, RoundingMode.HALF_UP);
		fee = fee.max(rule.get("min").getAsBigDecimal()).min(rule.get("max").getAsBigDecimal());
		return fee.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
	}
}
