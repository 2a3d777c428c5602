package unnamed

class UserSubscription
