/*
 * djvulib: JNI bridge from com.belverel.xdfplus.codec to DjVuLibre (ddjvuapi).
 * Handles are native pointers passed to Java as jlong; failures become RuntimeExceptions.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <libdjvu/ddjvuapi.h>

#define HANDLE(p) ((jlong) (intptr_t) (p))
#define PTR(type, h) ((type *) (intptr_t) (h))

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

/* Drains the message queue. Data is fed to stream 0 of doc when it asks for it (data may be
   NULL once the document is open); other streams are closed at once. The last error text is
   kept in err. */
static void handle_messages(ddjvu_context_t *ctx, ddjvu_document_t *doc,
                            const jbyte *data, jsize len, char *err, size_t errlen)
{
    const ddjvu_message_t *msg;
    while ((msg = ddjvu_message_peek(ctx)) != NULL) {
        switch (msg->m_any.tag) {
        case DDJVU_ERROR:
            if (err != NULL && msg->m_error.message != NULL)
                snprintf(err, errlen, "%s", msg->m_error.message);
            break;
        case DDJVU_NEWSTREAM:
            if (msg->m_any.document == doc) {
                if (msg->m_newstream.streamid == 0 && data != NULL) {
                    ddjvu_stream_write(doc, 0, (const char *) data, (unsigned long) len);
                    ddjvu_stream_close(doc, 0, 0);
                } else {
                    /* indirect documents are not supported: their parts are never sent */
                    ddjvu_stream_close(doc, msg->m_newstream.streamid, 1);
                }
            }
            break;
        default:
            break;
        }
        ddjvu_message_pop(ctx);
    }
}

JNIEXPORT jlong JNICALL
Java_com_belverel_xdfplus_codec_DjvuContext_nativeCreate(JNIEnv *env, jclass cls)
{
    ddjvu_context_t *ctx = ddjvu_context_create("xdfplus");
    if (ctx == NULL)
        throw_new(env, "java/lang/RuntimeException", "ddjvu_context_create failed");
    return HANDLE(ctx);
}

JNIEXPORT void JNICALL
Java_com_belverel_xdfplus_codec_DjvuContext_nativeFree(JNIEnv *env, jclass cls, jlong ctx)
{
    if (ctx != 0)
        ddjvu_context_release(PTR(ddjvu_context_t, ctx));
}

/* Opens an in-memory document and waits until its directory is decoded. */
JNIEXPORT jlong JNICALL
Java_com_belverel_xdfplus_codec_DjvuDocument_nativeOpen(JNIEnv *env, jclass cls, jlong ctxHandle,
                                                        jbyteArray bytes)
{
    ddjvu_context_t *ctx = PTR(ddjvu_context_t, ctxHandle);
    ddjvu_document_t *doc;
    jbyte *data;
    jsize len;
    char err[256] = "";
    char msg[300];

    if (ctx == NULL || bytes == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "no context or no data");
        return 0;
    }
    doc = ddjvu_document_create(ctx, NULL, 0);
    if (doc == NULL) {
        throw_new(env, "java/lang/RuntimeException", "ddjvu_document_create failed");
        return 0;
    }
    len = (*env)->GetArrayLength(env, bytes);
    data = (*env)->GetByteArrayElements(env, bytes, NULL);
    if (data == NULL) {
        ddjvu_document_release(doc);
        return 0; /* OutOfMemoryError pending */
    }
    handle_messages(ctx, doc, data, len, err, sizeof err);
    while (!ddjvu_document_decoding_done(doc)) {
        ddjvu_message_wait(ctx);
        handle_messages(ctx, doc, data, len, err, sizeof err);
    }
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);

    if (ddjvu_document_decoding_error(doc) || ddjvu_document_get_pagenum(doc) <= 0) {
        ddjvu_document_release(doc);
        snprintf(msg, sizeof msg, "cannot open DjVu document: %s", err[0] ? err : "decoding failed");
        throw_new(env, "java/lang/RuntimeException", msg);
        return 0;
    }
    return HANDLE(doc);
}

JNIEXPORT void JNICALL
Java_com_belverel_xdfplus_codec_DjvuDocument_nativeFree(JNIEnv *env, jclass cls, jlong doc)
{
    if (doc != 0)
        ddjvu_document_release(PTR(ddjvu_document_t, doc));
}

/* Creates page index of the document (opened in ctx) and waits until it is decoded. */
JNIEXPORT jlong JNICALL
Java_com_belverel_xdfplus_codec_DjvuPage_nativeGetPage(JNIEnv *env, jclass cls, jlong ctxHandle,
                                                       jlong docHandle, jint index)
{
    ddjvu_context_t *ctx = PTR(ddjvu_context_t, ctxHandle);
    ddjvu_document_t *doc = PTR(ddjvu_document_t, docHandle);
    ddjvu_page_t *page;
    char err[256] = "";
    char msg[300];

    if (ctx == NULL || doc == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "no context or no document");
        return 0;
    }
    if (index < 0 || index >= ddjvu_document_get_pagenum(doc)) {
        throw_new(env, "java/lang/IndexOutOfBoundsException", "no such page");
        return 0;
    }
    page = ddjvu_page_create_by_pageno(doc, index);
    if (page == NULL) {
        throw_new(env, "java/lang/RuntimeException", "ddjvu_page_create_by_pageno failed");
        return 0;
    }
    handle_messages(ctx, doc, NULL, 0, err, sizeof err);
    while (!ddjvu_page_decoding_done(page)) {
        ddjvu_message_wait(ctx);
        handle_messages(ctx, doc, NULL, 0, err, sizeof err);
    }
    if (ddjvu_page_decoding_error(page)) {
        ddjvu_page_release(page);
        snprintf(msg, sizeof msg, "cannot decode DjVu page: %s", err[0] ? err : "decoding failed");
        throw_new(env, "java/lang/RuntimeException", msg);
        return 0;
    }
    return HANDLE(page);
}

JNIEXPORT void JNICALL
Java_com_belverel_xdfplus_codec_DjvuPage_nativeFree(JNIEnv *env, jclass cls, jlong page)
{
    if (page != 0)
        ddjvu_page_release(PTR(ddjvu_page_t, page));
}

/* Renders the page scaled to pageWidth x pageHeight and returns the w x h part at (x, y),
   measured from the top left, as ARGB pixels, top row first. */
JNIEXPORT jintArray JNICALL
Java_com_belverel_xdfplus_codec_DjvuPage_nativeRender(JNIEnv *env, jclass cls, jlong pageHandle,
                                                      jint pageWidth, jint pageHeight,
                                                      jint x, jint y, jint w, jint h)
{
    ddjvu_page_t *page = PTR(ddjvu_page_t, pageHandle);
    ddjvu_format_t *fmt;
    ddjvu_rect_t prect, rrect;
    unsigned char *rgb;
    jint *argb;
    jintArray result;
    size_t i, n;
    int ok;

    if (page == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "no page");
        return NULL;
    }
    if (pageWidth <= 0 || pageHeight <= 0 || w <= 0 || h <= 0 || x < 0 || y < 0
        || (jlong) x + w > pageWidth || (jlong) y + h > pageHeight) {
        throw_new(env, "java/lang/IllegalArgumentException", "render rect outside the page");
        return NULL;
    }
    n = (size_t) w * (size_t) h;
    if ((jlong) w * h > 0x7FFFFFFF) {
        throw_new(env, "java/lang/IllegalArgumentException", "render rect too large");
        return NULL;
    }
    rgb = malloc(n * 3);
    argb = malloc(n * sizeof(jint));
    fmt = ddjvu_format_create(DDJVU_FORMAT_RGB24, 0, NULL);
    if (rgb == NULL || argb == NULL || fmt == NULL) {
        free(rgb);
        free(argb);
        if (fmt != NULL)
            ddjvu_format_release(fmt);
        throw_new(env, "java/lang/OutOfMemoryError", "no memory for the page image");
        return NULL;
    }
    ddjvu_format_set_row_order(fmt, 1);
    ddjvu_format_set_y_direction(fmt, 1);

    prect.x = 0;
    prect.y = 0;
    prect.w = (unsigned int) pageWidth;
    prect.h = (unsigned int) pageHeight;
    rrect.x = x;
    rrect.y = y;
    rrect.w = (unsigned int) w;
    rrect.h = (unsigned int) h;
    ok = ddjvu_page_render(page, DDJVU_RENDER_COLOR, &prect, &rrect, fmt,
                           (unsigned long) w * 3, (char *) rgb);
    ddjvu_format_release(fmt);

    result = NULL;
    if (!ok) {
        throw_new(env, "java/lang/RuntimeException", "ddjvu_page_render failed");
    } else {
        for (i = 0; i < n; i++) {
            const unsigned char *p = rgb + i * 3;
            argb[i] = (jint) (0xFF000000u | ((uint32_t) p[0] << 16) | ((uint32_t) p[1] << 8) | p[2]);
        }
        result = (*env)->NewIntArray(env, (jsize) n);
        if (result != NULL)
            (*env)->SetIntArrayRegion(env, result, 0, (jsize) n, argb);
    }
    free(rgb);
    free(argb);
    return result;
}
