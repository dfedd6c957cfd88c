// Stand-in script of live update bundle "bundle-1" (stubs/live-updates).
document.title = "Order App (bundle-1)";
