package unnamed

class UserMetadata
