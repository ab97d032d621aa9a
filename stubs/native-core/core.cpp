// Stand-in for native-lib's core, which this project cannot have: a plain replacement for the
// app's native engine so that the Java front end runs. It writes each report to android.util.Log
// under the tag "native", builds a small start screen (a window with an edit box, an "Add" button
// and an image) from the real widget classes, and gives any widget handle plain working
// behaviour: measuring, layout, drawing, presses, keys and the input method's text. The motion
// natives are the real ones in src/main/cpp.

#include <jni.h>
#include <algorithm>
#include <cstdarg>
#include <cstdint>
#include <cstdio>
#include <deque>
#include <map>
#include <string>
#include <vector>

namespace {

typedef std::basic_string<jchar> Text;

struct WidgetState
{
	std::deque<Text>	m_Lines;				// a window's lines, drawn below its controls
	int					m_nLinesTop = 0;
	Text				m_strLabel;				// a button's label
	Text				m_strText;				// text that the input method edits
	int					m_nSelStart = 0;
	int					m_nSelEnd = 0;			// the cursor
	bool				m_bText = false;		// the input method has used this widget
	bool				m_bSelUpdates = false;
	jobject				m_objBitmap = nullptr;	// an image's bitmap, cached
	bool				m_bPressed = false;
	bool				m_bFocused = false;
	int					m_nDownSerial = 0;
};

std::map<jlong, WidgetState>	g_Widgets;
std::deque<jlong>				g_Work;			// queued clicks on the start screen's Add button
jobject	g_objApp = nullptr;
jobject	g_objActivity = nullptr;

// The start screen's widgets and their handles.
const jlong	kWindow = 1, kEdit = 2, kButton = 3, kImage = 4;
jobject	g_objWindow = nullptr, g_objEdit = nullptr, g_objButton = nullptr, g_objImage = nullptr;

const int	kPad = 8;
const int	kButtonPad = 12;
const int	kImageSize = 32;
const int	kExactly = 1 << 30;
const jint	kWindowBG = (jint)0xFFF4F4F4;
const int	kTransparent = (int)0xffffffff;

std::string Utf8(JNIEnv* env, jstring s)
{
	if(s == nullptr)
		return "null";
	const char* p = env->GetStringUTFChars(s, nullptr);
	std::string r(p);
	env->ReleaseStringUTFChars(s, p);
	return r;
}

Text Chars(JNIEnv* env, jstring s)
{
	if(s == nullptr)
		return Text();
	const jchar* p = env->GetStringChars(s, nullptr);
	Text r(p, env->GetStringLength(s));
	env->ReleaseStringChars(s, p);
	return r;
}

jstring NewText(JNIEnv* env, const Text& s)
{
	return env->NewString(s.data(), (jsize)s.size());
}

void Report(JNIEnv* env, const char* fmt, ...)
{
	va_list va;
	va_start(va, fmt);
	std::vector<char> buf(vsnprintf(nullptr, 0, fmt, va) + 1);
	va_end(va);
	va_start(va, fmt);
	vsnprintf(buf.data(), buf.size(), fmt, va);
	va_end(va);
	jclass clsLog = env->FindClass("android/util/Log");
	jstring strTag = env->NewStringUTF("native");
	jstring strMsg = env->NewStringUTF(buf.data());
	env->CallStaticIntMethod(clsLog, env->GetStaticMethodID(clsLog, "i", "(Ljava/lang/String;Ljava/lang/String;)I"), strTag, strMsg);
	env->DeleteLocalRef(strMsg);
	env->DeleteLocalRef(strTag);
	env->DeleteLocalRef(clsLog);
}

jmethodID Method(JNIEnv* env, jobject o, const char* name, const char* sig)
{
	jclass c = env->GetObjectClass(o);
	jmethodID m = env->GetMethodID(c, name, sig);
	env->DeleteLocalRef(c);
	return m;
}

bool IsA(JNIEnv* env, jobject o, const char* cls)
{
	if(o == nullptr)
		return false;
	jclass c = env->FindClass(cls);
	bool b = env->IsInstanceOf(o, c);
	env->DeleteLocalRef(c);
	return b;
}

jobject New(JNIEnv* env, const char* cls, const char* sig, ...)
{
	jclass c = env->FindClass(cls);
	va_list va;
	va_start(va, sig);
	jobject o = env->NewObjectV(c, env->GetMethodID(c, "<init>", sig), va);
	va_end(va);
	env->DeleteLocalRef(c);
	return o;
}

void Forget(JNIEnv* env, jobject& o)
{
	if(o != nullptr)
		env->DeleteGlobalRef(o);
	o = nullptr;
}

jclass Drawing(JNIEnv* env)
{
	return env->FindClass("com/torleno/darkmx/WidgetDrawing");
}

#define WB "Lcom/torleno/darkmx/WidgetBase;"

int TextHeight(JNIEnv* env, jobject wb)
{
	jclass d = Drawing(env);
	int h = env->CallStaticIntMethod(d, env->GetStaticMethodID(d, "MeasureTextHeight", "(" WB ")I"), wb);
	env->DeleteLocalRef(d);
	return h;
}

int TextWidth(JNIEnv* env, jobject wb, const Text& s)
{
	jclass d = Drawing(env);
	jstring str = NewText(env, s);
	jlong l = env->CallStaticLongMethod(d, env->GetStaticMethodID(d, "MeasureText", "(" WB "Ljava/lang/String;)J"), wb, str);
	env->DeleteLocalRef(str);
	env->DeleteLocalRef(d);
	return (int)l;
}

void FillRect(JNIEnv* env, jobject wb, int x, int y, int w, int h, int c, bool bFrame = false)
{
	jclass d = Drawing(env);
	env->CallStaticVoidMethod(d, env->GetStaticMethodID(d, bFrame ? "FrameColorRect" : "FillColorRect", "(" WB "IIIII)V"), wb, x, y, w, h, c);
	env->DeleteLocalRef(d);
}

// One line of text, left aligned or centred, with the text centred vertically in its box.
void DrawLine(JNIEnv* env, jobject wb, const Text& s, int x, int y, int w, int h, int c, bool bCentre)
{
	jclass d = Drawing(env);
	jstring str = NewText(env, s);
	env->CallStaticIntMethod(d, env->GetStaticMethodID(d, "DrawText", "(" WB "Ljava/lang/String;IIIIIIIZZZIZIII)I"),
		wb, str, x, y, w, h, c, kTransparent, bCentre ? 0 : -1, false, false, true, 0, false, 0, 0, 0);
	env->DeleteLocalRef(str);
	env->DeleteLocalRef(d);
}

jobject Outer(JNIEnv* env, jobject wb)
{
	return env->CallObjectMethod(wb, Method(env, wb, "GetOuter", "()Landroid/view/View;"));
}

int IntCall(JNIEnv* env, jobject o, const char* name)
{
	return env->CallIntMethod(o, Method(env, o, name, "()I"));
}

void VoidCall(JNIEnv* env, jobject o, const char* name)
{
	if(o != nullptr)
		env->CallVoidMethod(o, Method(env, o, name, "()V"));
}

WidgetState& Widget(jlong h)
{
	return g_Widgets[h];
}

// The click serial of the window that a view sits in, 0 outside any.
int ClickSerial(JNIEnv* env, jobject v)
{
	jobject p = env->NewLocalRef(v);
	while(p != nullptr && IsA(env, p, "android/view/View"))
	{
		if(IsA(env, p, "com/torleno/darkmx/WidgetWindow"))
			return IntCall(env, p, "GetClickSerial");
		p = env->CallObjectMethod(p, Method(env, p, "getParent", "()Landroid/view/ViewParent;"));
	}
	return 0;
}

void Click(JNIEnv* env, jlong h)
{
	Report(env, "Click %lld", (long long)h);
	if(h == kButton && g_objButton != nullptr && g_objApp != nullptr)
	{
		g_Work.push_back(h);
		VoidCall(env, g_objApp, "NeedIdlePrioTime");
	}
}

// Appends the edit box's text as a new line in the window and empties the box.
void DoWork(JNIEnv* env)
{
	g_Work.pop_front();
	if(g_objEdit == nullptr || g_objWindow == nullptr)
		return;
	jobject cs = env->CallObjectMethod(g_objEdit, Method(env, g_objEdit, "getTextInner", "()Ljava/lang/CharSequence;"));
	Text s = Chars(env, (jstring)env->CallObjectMethod(cs, Method(env, cs, "toString", "()Ljava/lang/String;")));
	if(s.empty())
		return;
	Widget(kWindow).m_Lines.push_back(s);
	jstring strEmpty = env->NewStringUTF("");
	env->CallVoidMethod(g_objEdit, Method(env, g_objEdit, "setText", "(Ljava/lang/CharSequence;)V"), strEmpty);
	VoidCall(env, g_objWindow, "requestLayout");
	VoidCall(env, g_objWindow, "invalidate");
}

void Measure(JNIEnv* env, jobject v, int w, int h)
{
	env->CallVoidMethod(v, Method(env, v, "measure", "(II)V"), w, h);
}

// The WidgetBase of a widget view (WidgetWindow, WidgetButton, ...).
jobject WidgetBaseOf(JNIEnv* env, jobject v)
{
	return env->CallObjectMethod(v, Method(env, v, "GetWidgetBase", "()" WB));
}

int RowsHeight(JNIEnv* env, jobject group, int w, bool bLayout);

// Measures one row of a window (or box) at width w and returns its height; with bLayout it also
// places it at y.
int Row(JNIEnv* env, jobject v, int w, bool bLayout, int y)
{
	int h;
	jobject edit = nullptr;
	if(IsA(env, v, "android/widget/HorizontalScrollView"))
	{
		edit = env->CallObjectMethod(v, Method(env, v, "getChildAt", "(I)Landroid/view/View;"), 0);
		if(!IsA(env, edit, "com/torleno/darkmx/WidgetEditBox"))
			edit = nullptr;
	}
	if(edit != nullptr)
	{
		env->CallVoidMethod(edit, Method(env, edit, "outer_measure", "(II)V"), w | kExactly, 0);
		h = IntCall(env, edit, "outer_getMeasuredHeight");
		if(bLayout)
			env->CallVoidMethod(edit, Method(env, edit, "outer_layout", "(IIII)V"), 0, y, w, y + h);
		return h;
	}
	if(IsA(env, v, "com/torleno/darkmx/WidgetBox"))
		h = RowsHeight(env, v, w, false);
	else if(IsA(env, v, "com/torleno/darkmx/WidgetButton"))
	{
		h = TextHeight(env, WidgetBaseOf(env, v)) + 2*kButtonPad;
	}
	else if(IsA(env, v, "com/torleno/darkmx/WidgetImage"))
		h = kImageSize + 2*kPad;
	else
	{
		Measure(env, v, w | kExactly, 0);
		h = IntCall(env, v, "getMeasuredHeight");
	}
	Measure(env, v, w | kExactly, h | kExactly);
	if(bLayout)
	{
		env->CallVoidMethod(v, Method(env, v, "layout", "(IIII)V"), 0, y, w, y + h);
		// A box's own onLayout is empty: its children are placed here, inside it.
		if(IsA(env, v, "com/torleno/darkmx/WidgetBox"))
			RowsHeight(env, v, w, true);
	}
	return h;
}

// One row each from the top for the visible views of a group; returns their total height.
int RowsHeight(JNIEnv* env, jobject group, int w, bool bLayout)
{
	int y = 0;
	int n = IntCall(env, group, "getChildCount");
	for(int i = 0; i < n; ++i)
	{
		jobject v = env->CallObjectMethod(group, Method(env, group, "getChildAt", "(I)Landroid/view/View;"), i);
		if(IntCall(env, v, "getVisibility") != 8)		// View.GONE
			y += Row(env, v, w, bLayout, y);
		env->DeleteLocalRef(v);
	}
	return y;
}

// A square bitmap of one colour, built with WidgetDrawing.BuildBitmap.
jobject SolidBitmap(JNIEnv* env, int n, jint color)
{
	std::vector<jint> px(n*n, color);
	jintArray arr = env->NewIntArray(n*n);
	env->SetIntArrayRegion(arr, 0, n*n, px.data());
	jclass d = Drawing(env);
	jobject bmp = env->CallStaticObjectMethod(d, env->GetStaticMethodID(d, "BuildBitmap", "([III)Landroid/graphics/Bitmap;"), arr, n, n);
	env->DeleteLocalRef(d);
	env->DeleteLocalRef(arr);
	return bmp;
}

jobject ImageBitmap(JNIEnv* env, WidgetState& st)
{
	if(st.m_objBitmap == nullptr)
		st.m_objBitmap = env->NewGlobalRef(SolidBitmap(env, kImageSize, (jint)0xFF00897B));
	return st.m_objBitmap;
}

void ReportSelection(JNIEnv* env, jobject wb, WidgetState& st)
{
	if(st.m_bSelUpdates)
		env->CallVoidMethod(wb, Method(env, wb, "UpdateIMMSelection", "(II)V"), st.m_nSelStart, st.m_nSelEnd);
	VoidCall(env, wb, "Invalidate");
}

int Clamp(int v, int lo, int hi)
{
	return v < lo ? lo : (v > hi ? hi : v);
}

WidgetState& TextWidget(jlong h)
{
	WidgetState& st = Widget(h);
	st.m_bText = true;
	return st;
}

void ReplaceText(WidgetState& st, const Text& s, int start, int end, int mcp)
{
	int n = (int)st.m_strText.size();
	start = Clamp(start, 0, n);
	end = Clamp(end, 0, n);
	if(start > end)
		std::swap(start, end);
	st.m_strText.replace(start, end - start, s);
	int cp = mcp > 0 ? start + (int)s.size() + mcp - 1 : start + mcp;
	st.m_nSelStart = st.m_nSelEnd = Clamp(cp, 0, (int)st.m_strText.size());
}

bool IsHigh(jchar c) { return c >= 0xD800 && c < 0xDC00; }
bool IsLow(jchar c) { return c >= 0xDC00 && c < 0xE000; }

void ResetState(JNIEnv* env)
{
	for(auto& w : g_Widgets)
		Forget(env, w.second.m_objBitmap);
	g_Widgets.clear();
	g_Work.clear();
	Forget(env, g_objApp);
	Forget(env, g_objActivity);
	Forget(env, g_objWindow);
	Forget(env, g_objEdit);
	Forget(env, g_objButton);
	Forget(env, g_objImage);
}

}

#define FN(cls, name) JNIEXPORT JNICALL Java_com_torleno_darkmx_##cls##_##name

extern "C" {

// MainApplication

void FN(MainApplication, OnAppCreated)(JNIEnv* env, jobject thiz)
{
	ResetState(env);
	g_objApp = env->NewGlobalRef(thiz);
	Report(env, "OnAppCreated");
}

void FN(MainApplication, TrimAppMemory)(JNIEnv* env, jobject)
{
	for(auto& w : g_Widgets)
		Forget(env, w.second.m_objBitmap);
}

jboolean FN(MainApplication, OnHighPrioTime)(JNIEnv* env, jobject)
{
	if(g_Work.empty())
		return false;
	DoWork(env);
	return !g_Work.empty();
}

jboolean FN(MainApplication, OnIdlePrioTime)(JNIEnv* env, jobject thiz)
{
	return Java_com_torleno_darkmx_MainApplication_OnHighPrioTime(env, thiz);
}

// MainService and NotificationClickActivity

void FN(MainService, OnMainServiceCreated)(JNIEnv* env, jobject thiz)
{
	Report(env, "OnMainServiceCreated");
	jobject bmp = SolidBitmap(env, 16, (jint)0xFFFFC107);
	jclass clsStr = env->FindClass("com/torleno/darkmx/R$string");
	jint idName = env->GetStaticIntField(clsStr, env->GetStaticFieldID(clsStr, "app_name", "I"));
	jobject strLabel = env->CallObjectMethod(thiz, Method(env, thiz, "getString", "(I)Ljava/lang/String;"), idName);
	env->CallBooleanMethod(thiz, Method(env, thiz, "SetupStatusIcon", "(JILandroid/graphics/Bitmap;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z"),
		(jlong)1, 1, bmp, strLabel, env->NewStringUTF("Running"), env->NewStringUTF("status"), env->NewStringUTF("Status"));
}

void FN(NotificationClickActivity, OnNotificationClicked)(JNIEnv* env, jobject, jlong trayobj)
{
	Report(env, "OnNotificationClicked %lld", (long long)trayobj);
}

// MainActivity

void FN(MainActivity, OnMainActivityCreated)(JNIEnv* env, jobject thiz)
{
	Forget(env, g_objActivity);
	g_objActivity = env->NewGlobalRef(thiz);
	Report(env, "OnMainActivityCreated");
}

void FN(MainActivity, StartGUI)(JNIEnv* env, jobject thiz)
{
	jobject root = env->CallObjectMethod(thiz, Method(env, thiz, "GetRootContainer", "()Lcom/torleno/darkmx/WidgetContainer;"));
	const char* sig = "(Lcom/torleno/darkmx/WidgetContainer;J)V";
	jobject window = New(env, "com/torleno/darkmx/WidgetWindow", "(Lcom/torleno/darkmx/WidgetContainer;JLandroid/view/View;)V", root, kWindow, nullptr);
	jobject cont = env->CallObjectMethod(window, Method(env, window, "GetContainer", "()Lcom/torleno/darkmx/WidgetContainer;"));
	g_objWindow = env->NewGlobalRef(window);
	g_objEdit = env->NewGlobalRef(New(env, "com/torleno/darkmx/WidgetEditBox", sig, cont, kEdit));
	static const jchar add[] = {'A', 'd', 'd'};
	Widget(kButton).m_strLabel = Text(add, 3);
	g_objButton = env->NewGlobalRef(New(env, "com/torleno/darkmx/WidgetButton", sig, cont, kButton));
	g_objImage = env->NewGlobalRef(New(env, "com/torleno/darkmx/WidgetImage", sig, cont, kImage));
}

void FN(MainActivity, StopGUI)(JNIEnv* env, jobject)
{
	VoidCall(env, g_objImage, "Destroy");
	VoidCall(env, g_objButton, "Destroy");
	VoidCall(env, g_objEdit, "Destroy");
	VoidCall(env, g_objWindow, "Destroy");
}

jint FN(MainActivity, OnMainActivityDestroyed)(JNIEnv*, jobject)
{
	return 0;
}

void FN(MainActivity, ReleaseGUI)(JNIEnv* env, jobject)
{
	Forget(env, g_objImage);
	Forget(env, g_objButton);
	Forget(env, g_objEdit);
	Forget(env, g_objWindow);
	Forget(env, g_objActivity);
}

void FN(MainActivity, ProcessBackButton)(JNIEnv* env, jobject thiz)
{
	VoidCall(env, thiz, "MinimizeApp");
}

void FN(MainActivity, OnDisplayConfigChanged)(JNIEnv* env, jobject)
{
	Report(env, "OnDisplayConfigChanged");
	VoidCall(env, g_objWindow, "requestLayout");
}

void FN(MainActivity, OnProcessLevelChange)(JNIEnv* env, jobject, jint nLevel)
{
	Report(env, "OnProcessLevelChange %d", nLevel);
}

void FN(MainActivity, OnUnhandledJavaException)(JNIEnv* env, jobject, jstring strEx)
{
	Report(env, "OnUnhandledJavaException %s", Utf8(env, strEx).c_str());
}

void FN(MainActivity, OnNewLocation)(JNIEnv* env, jobject, jlong nTimeNanos, jdouble dLongitude, jdouble dLatitude, jdouble dAlt, jdouble dBearing, jdouble dAccuracy, jdouble dSpeed)
{
	Report(env, "OnNewLocation %lld %.10g %.10g %.10g %.10g %.10g %.10g", (long long)nTimeNanos, dLongitude, dLatitude, dAlt, dBearing, dAccuracy, dSpeed);
}

void FN(MainActivity, OnLocationUpdatesError)(JNIEnv* env, jobject, jint nErr)
{
	Report(env, "OnLocationUpdatesError %d", nErr);
}

void FN(MainActivity, OnFileSelectComplete)(JNIEnv* env, jobject, jint nActivityID, jobject oPathList)
{
	std::string s = "null";
	if(oPathList != nullptr)
		s = Utf8(env, (jstring)env->CallObjectMethod(oPathList, Method(env, oPathList, "toString", "()Ljava/lang/String;")));
	Report(env, "OnFileSelectComplete %d %s", nActivityID, s.c_str());
}

void FN(MainActivity, OnFolderSelectComplete)(JNIEnv* env, jobject, jint nActivityID, jstring strPath)
{
	Report(env, "OnFolderSelectComplete %d %s", nActivityID, Utf8(env, strPath).c_str());
}

void FN(MainActivity, OnPromptForLocationPermComplete)(JNIEnv* env, jobject, jint nActivityID)
{
	Report(env, "OnPromptForLocationPermComplete %d", nActivityID);
}

void FN(MainActivity, OnPromptForNotifyPermComplete)(JNIEnv* env, jobject, jint nActivityID)
{
	Report(env, "OnPromptForNotifyPermComplete %d", nActivityID);
}

void FN(MainActivity, OnOpenAppPermissionsComplete)(JNIEnv* env, jobject, jint nActivityID)
{
	Report(env, "OnOpenAppPermissionsComplete %d", nActivityID);
}

void FN(MainActivity, OnPromptForMESModeComplete)(JNIEnv* env, jobject, jint nActivityID)
{
	Report(env, "OnPromptForMESModeComplete %d", nActivityID);
}

void FN(MainActivity, OnSAFContentChanged)(JNIEnv* env, jobject, jstring strPath, jlong uqPtr)
{
	Report(env, "OnSAFContentChanged %s %lld", Utf8(env, strPath).c_str(), (long long)uqPtr);
}

// WidgetWindow

// The content size: at least the given size, wider for long lines and taller for the controls
// and lines. Width low, height high.
jlong FN(WidgetWindow, DoMeasureProc)(JNIEnv* env, jobject thiz, jlong iWidget, jint cx, jint cy)
{
	WidgetState& st = Widget(iWidget);
	jobject wb = WidgetBaseOf(env, thiz);
	int w = cx;
	for(const Text& s : st.m_Lines)
		w = std::max(w, TextWidth(env, wb, s) + 2*kPad);
	int h = RowsHeight(env, thiz, w, false);
	if(!st.m_Lines.empty())
		h += kPad + (int)st.m_Lines.size()*TextHeight(env, wb) + kPad;
	h = std::max(h, (int)cy);
	return (jlong)(uint32_t)w | ((jlong)h << 32);
}

void FN(WidgetWindow, DoAllocProc)(JNIEnv* env, jobject thiz, jlong iWidget, jint l, jint t, jint cx, jint cy)
{
	Widget(iWidget).m_nLinesTop = RowsHeight(env, thiz, cx - l, true) + kPad;
}

jint FN(WidgetWindow, OnGetBGColor)(JNIEnv*, jobject, jlong)
{
	return kWindowBG;
}

// WidgetBase

void FN(WidgetBase, DoDraw)(JNIEnv* env, jobject thiz, jlong pIWidget)
{
	WidgetState& st = Widget(pIWidget);
	jobject outer = Outer(env, thiz);
	int w = IntCall(env, outer, "getWidth");
	int h = IntCall(env, outer, "getHeight");
	if(IsA(env, outer, "com/torleno/darkmx/WidgetWindow"))
	{
		FillRect(env, thiz, 0, 0, w, h, kWindowBG);
		int lh = TextHeight(env, thiz);
		int y = st.m_nLinesTop;
		for(const Text& s : st.m_Lines)
		{
			DrawLine(env, thiz, s, kPad, y, w - 2*kPad, lh, 0x000000, false);
			y += lh;
		}
	}
	else if(IsA(env, outer, "com/torleno/darkmx/WidgetImage"))
	{
		jclass d = Drawing(env);
		bool bEnabled = env->CallBooleanMethod(outer, Method(env, outer, "isEnabled", "()Z"));
		env->CallStaticVoidMethod(d, env->GetStaticMethodID(d, bEnabled ? "DrawBitmap" : "DrawDisabledBitmap", "(" WB "Landroid/graphics/Bitmap;II)V"),
			thiz, ImageBitmap(env, st), (w - kImageSize)/2, (h - kImageSize)/2);
		env->DeleteLocalRef(d);
	}
	else
	{
		// A button: normal, pressed and focused each have their own colours.
		int fill = 0xD6DCE8, frame = 0x7080A0, ink = 0x000000;
		if(st.m_bPressed)
			fill = 0x3050A0, frame = 0x203870, ink = 0xFFFFFF;
		else if(st.m_bFocused)
			fill = 0xFFE9A8, frame = 0xE08000;
		FillRect(env, thiz, 0, 0, w, h, fill);
		FillRect(env, thiz, 0, 0, w, h, frame, true);
		if(!st.m_bText)
			DrawLine(env, thiz, st.m_strLabel, 0, 0, w, h, ink, true);
		else
		{
			DrawLine(env, thiz, st.m_strText, kPad, 0, w - 2*kPad, h, ink, false);
			int x = kPad + TextWidth(env, thiz, st.m_strText.substr(0, st.m_nSelEnd));
			jclass d = Drawing(env);
			env->CallStaticVoidMethod(d, env->GetStaticMethodID(d, "DrawLine", "(" WB "IIIIDI)V"), thiz, x, kPad, x, h - kPad, 1.0, ink);
			env->DeleteLocalRef(d);
		}
	}
}

// Follows a press: -1 down, 0 and 3 moves, 1 up, 2 cancel, 11/12 other pointers. An up inside
// the widget clicks it, unless the window was dragged meanwhile.
static jboolean Press(JNIEnv* env, jobject wb, jlong h, int action, int x, int y)
{
	if(h == 0)
		return false;
	jobject outer = Outer(env, wb);
	if(IsA(env, outer, "com/torleno/darkmx/WidgetEditBox"))
		return false;		// the edit box takes its own touches
	Report(env, "Pointer %lld %d %d %d", (long long)h, action, x, y);
	WidgetState& st = Widget(h);
	bool bInside = x >= 0 && y >= 0 && x < IntCall(env, outer, "getWidth") && y < IntCall(env, outer, "getHeight");
	if(action == -1)
	{
		st.m_bPressed = true;
		st.m_nDownSerial = ClickSerial(env, outer);
	}
	else if(action == 1)
	{
		if(st.m_bPressed && bInside && ClickSerial(env, outer) == st.m_nDownSerial)
			Click(env, h);
		st.m_bPressed = false;
	}
	else if(action == 2)
		st.m_bPressed = false;
	VoidCall(env, wb, "Invalidate");
	return true;
}

jboolean FN(WidgetBase, OnSimplePointerEvent)(JNIEnv* env, jobject thiz, jlong pIWidget, jlong, jint xpos, jint ypos, jint, jint, jint action_code, jint)
{
	return Press(env, thiz, pIWidget, action_code, xpos, ypos);
}

jboolean FN(WidgetBase, OnPointerEvent)(JNIEnv* env, jobject thiz, jlong pIWidget, jlong, jint, jint, jint,
	jint x0, jint y0, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint, jint action_code, jint)
{
	return Press(env, thiz, pIWidget, action_code, x0, y0);
}

jboolean FN(WidgetBase, OnKeyEvent)(JNIEnv* env, jobject thiz, jlong pIWidget, jboolean is_down, jint key_code, jstring sas, jboolean, jboolean, jboolean, jboolean)
{
	if(pIWidget == 0)
		return false;
	WidgetState& st = Widget(pIWidget);
	if(key_code == 66 && st.m_bFocused && IsA(env, Outer(env, thiz), "com/torleno/darkmx/WidgetButton"))	// ENTER
	{
		if(is_down)
			Click(env, pIWidget);
		return true;
	}
	if(!st.m_bText)
		return false;
	Text s = Chars(env, sas);
	bool bHandled = key_code == 67 || key_code == 21 || key_code == 22 || !s.empty();	// DEL, left, right
	if(!bHandled || !is_down)
		return bHandled;
	int cp = st.m_nSelEnd;
	if(key_code == 67)
	{
		if(st.m_nSelStart != st.m_nSelEnd)
			ReplaceText(st, Text(), st.m_nSelStart, st.m_nSelEnd, 0);
		else if(cp > 0)
			ReplaceText(st, Text(), cp - 1, cp, 0);
	}
	else if(key_code == 21 || key_code == 22)
		st.m_nSelStart = st.m_nSelEnd = Clamp(cp + (key_code == 21 ? -1 : 1), 0, (int)st.m_strText.size());
	else
		ReplaceText(st, s, st.m_nSelStart, st.m_nSelEnd, 1);
	ReportSelection(env, thiz, st);
	return true;
}

void FN(WidgetBase, OnFocusIn)(JNIEnv* env, jobject thiz, jlong pIWidget)
{
	if(pIWidget != 0)
		Widget(pIWidget).m_bFocused = true;
	VoidCall(env, thiz, "Invalidate");
}

void FN(WidgetBase, OnFocusOut)(JNIEnv* env, jobject thiz, jlong pIWidget)
{
	if(pIWidget != 0)
		Widget(pIWidget).m_bFocused = false;
	VoidCall(env, thiz, "Invalidate");
}

// A popup window asked to close is destroyed.
void FN(WidgetBase, OnClose)(JNIEnv* env, jobject thiz, jlong pIWidget)
{
	if(pIWidget == 0)
		return;
	jobject outer = Outer(env, thiz);
	if(IsA(env, outer, "com/torleno/darkmx/WidgetWindow") && env->CallBooleanMethod(outer, Method(env, outer, "IsPopup", "()Z")))
		VoidCall(env, outer, "Destroy");
}

// The input method's text

jstring FN(WidgetBase, IMMGetTextBeforeCursor)(JNIEnv* env, jobject, jlong pIWidget, jint length)
{
	WidgetState& st = TextWidget(pIWidget);
	int a = std::min(st.m_nSelStart, st.m_nSelEnd);
	int s = std::max(0, a - length);
	return NewText(env, st.m_strText.substr(s, a - s));
}

jstring FN(WidgetBase, IMMGetTextAfterCursor)(JNIEnv* env, jobject, jlong pIWidget, jint length)
{
	WidgetState& st = TextWidget(pIWidget);
	int b = std::max(st.m_nSelStart, st.m_nSelEnd);
	return NewText(env, st.m_strText.substr(b, std::max(0, length)));
}

void FN(WidgetBase, IMMReplaceText)(JNIEnv* env, jobject thiz, jlong pIWidget, jstring nt, jint start, jint end, jint mcp)
{
	WidgetState& st = TextWidget(pIWidget);
	ReplaceText(st, Chars(env, nt), start, end, mcp);
	ReportSelection(env, thiz, st);
}

jint FN(WidgetBase, IMMGetCursorPos)(JNIEnv*, jobject, jlong pIWidget)
{
	return TextWidget(pIWidget).m_nSelEnd;
}

// How many chars cpoffs code points span before cp, a surrogate pair counting as one.
jint FN(WidgetBase, IMMCalcCodePointBeforePos)(JNIEnv*, jobject, jlong pIWidget, jint cp, jint cpoffs)
{
	const Text& s = TextWidget(pIWidget).m_strText;
	int i = Clamp(cp, 0, (int)s.size());
	for(int n = 0; n < cpoffs && i > 0; ++n)
	{
		--i;
		if(i > 0 && IsLow(s[i]) && IsHigh(s[i - 1]))
			--i;
	}
	return Clamp(cp, 0, (int)s.size()) - i;
}

jint FN(WidgetBase, IMMCalcCodePointAfterPos)(JNIEnv*, jobject, jlong pIWidget, jint cp, jint cpoffs)
{
	const Text& s = TextWidget(pIWidget).m_strText;
	int start = Clamp(cp, 0, (int)s.size());
	int i = start;
	for(int n = 0; n < cpoffs && i < (int)s.size(); ++n)
	{
		++i;
		if(i < (int)s.size() && IsLow(s[i]) && IsHigh(s[i - 1]))
			++i;
	}
	return i - start;
}

void FN(WidgetBase, IMMDeleteSurroundingText)(JNIEnv* env, jobject thiz, jlong pIWidget, jint bc, jint ac)
{
	WidgetState& st = TextWidget(pIWidget);
	int n = (int)st.m_strText.size();
	int cp = st.m_nSelEnd;
	int a = Clamp(cp - bc, 0, n);
	int b = Clamp(cp + ac, 0, n);
	st.m_strText.erase(a, b - a);
	st.m_nSelStart = st.m_nSelEnd = a;
	ReportSelection(env, thiz, st);
}

jlong FN(WidgetBase, IMMGetSelection)(JNIEnv*, jobject, jlong pIWidget)
{
	WidgetState& st = TextWidget(pIWidget);
	return (jlong)(uint32_t)st.m_nSelStart | ((jlong)st.m_nSelEnd << 32);
}

jstring FN(WidgetBase, IMMGetSelectionText)(JNIEnv* env, jobject, jlong pIWidget)
{
	WidgetState& st = TextWidget(pIWidget);
	int a = std::min(st.m_nSelStart, st.m_nSelEnd);
	return NewText(env, st.m_strText.substr(a, std::max(st.m_nSelStart, st.m_nSelEnd) - a));
}

void FN(WidgetBase, IMMSetSelection)(JNIEnv* env, jobject thiz, jlong pIWidget, jint start, jint end)
{
	WidgetState& st = TextWidget(pIWidget);
	st.m_nSelStart = Clamp(start, 0, (int)st.m_strText.size());
	st.m_nSelEnd = Clamp(end, 0, (int)st.m_strText.size());
	ReportSelection(env, thiz, st);
}

void FN(WidgetBase, IMMStartSelectionUpdates)(JNIEnv* env, jobject thiz, jlong pIWidget, jboolean call_us)
{
	WidgetState& st = TextWidget(pIWidget);
	st.m_bSelUpdates = true;
	if(call_us)
		ReportSelection(env, thiz, st);
}

void FN(WidgetBase, IMMStopSelectionUpdates)(JNIEnv*, jobject, jlong pIWidget)
{
	TextWidget(pIWidget).m_bSelUpdates = false;
}

void FN(WidgetBase, IMMLog)(JNIEnv* env, jobject, jlong, jstring s)
{
	Report(env, "IMMLog %s", Utf8(env, s).c_str());
}

}
