// Media mime types
interface MediaMimeTypes
{
    /**
     * Indexes 0 to 5 hold six MIME types; final fixes the reference, not its elements.
     */
    public static final String mimeTypes[] =
    {
        "audio/x-wav",
        "audio/midi",
        "audio/tone",
        "audio/amr",
        "audio/x-mpeg",
        "application/vnd.smaf"
    };
}
