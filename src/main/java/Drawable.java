// The pack tables: where each resource group's entries are stored.
interface Drawable
{
    int[] fileIndex = {};
    int[] segmentTable = {};
    String[] resourcePaths = {};
}
