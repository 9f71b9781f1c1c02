/* Stand-in shop server: the paths of bank cards, withdrawal, top-up (jobs D1-D5). */
package standin;

class MoneyRoutes {
	static void register(final ShopServer s) {
	}
}
